/*
 * Shows the signed-in user's chosen numbers for today and, when the server sends them, the latest
 * draw numbers, the total winners and the user's winning rows, each in its own list. onCreate
 * loads the saved user and creates the row lists, and onCreateView binds the three lists, sets a
 * row click listener and starts one Retrofit request guarded by the loading flag.
 * handleNumbersResponse refills the row lists, sets new adapters and hides the host activity's
 * progress indicator. Tapping one of the user's rows records its position and, once storage
 * permission is held or granted through request code 101, opens the share screen with that row and
 * the jackpot amount. onDestroy cancels a pending request.
 */
package com.jalrozo.megacash.dashboard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrozo.megacash.BaseActivity;
import com.jalrozo.megacash.R;
import com.jalrozo.megacash.ShareNumbersActivity;
import com.jalrozo.megacash.adapter.LatestWinningNumbersAdapter;
import com.jalrozo.megacash.adapter.MyNumbersAdapter;
import com.jalrozo.megacash.adapter.PreviousResultsAdapter;
import com.jalrozo.megacash.api.ApiClient;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyNumbersFragment extends Fragment
{

    /**
     * Set true when a request starts and false again in handleNumbersResponse or onFailure, so a
     * second call to loadNumbers while one is pending does nothing.
     */
    public boolean loading = false;
    ListView myNumbersList, latestWinningList, previousResultsList;
    /**
     * The last enqueued call, kept so onDestroy can cancel it if the fragment goes away first.
     */
    Call<ResponseBody> request = null;
    MyNumbersAdapter numbersAdapter;
    LatestWinningNumbersAdapter latestWinningAdapter;
    PreviousResultsAdapter previousResultsAdapter;
    protected User user;
    AdapterView.OnItemClickListener itemClickListener;
    /**
     * Created once in onCreate. Each successful answer clears them before appending its rows, so a
     * view built again does not repeat them. The adapters are built over these same lists.
     */
    private ArrayList<String[]> myNumberRows, latestWinningRows, previousRows;
    /**
     * Position of the tapped row in myNumberRows; openShareScreen reads it, so the click listener
     * stores it before any share or permission step.
     */
    private int selectedIndex = 0;
    /**
     * Stays null until a successful answer is parsed; it is passed to the share screen exactly as
     * read.
     */
    private String jackpotAmount = null;

    public static MyNumbersFragment newInstance()
    {
        MyNumbersFragment fragment = new MyNumbersFragment();
        return fragment;
    }

    /**
     * Needs user to be set, which onCreate does before onCreateView calls this; success and
     * failure both end by clearing loading and hiding the progress indicator.
     */
    private void loadNumbers()
    {
        if (!loading)
        {
            loading = true;

            // The saved token is sent in the bearer form of the authorization value.
            String token = "Bearer " + user.getmToken();

            ((BaseActivity) getActivity()).showProgress();

            // The date is today's date on the device, formatted by AppUtils.dateFormat, so the
            // server is asked for the current day's selection.
            request = ApiClient.getUserApi().getSelectedNumbers(AppUtils.dateFormat.format(new Date()), token);

            request.enqueue(new Callback<ResponseBody>()
            {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                {
                    handleNumbersResponse(response);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t)
                {
                    Log.d("MyNumbersFragment", "Failure");

                    // A call cancelled in onDestroy ends here, and it only logs instead of showing
                    // the connection toast.
                    if (call.isCanceled())
                    {
                        Log.e("MyNumbersFragment", "request was cancelled");
                    }

                    else
                    {
                        AppUtils.showToast(getContext(), getString(R.string.check_connection));
                    }

                    //Hide loading indicator; after the detach onDestroy has already hidden it
                    loading = false;
                    if (getActivity() != null)
                    {
                        ((BaseActivity) getActivity()).hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Expects "lottery" as an array. Element 0 carries jackpot_amount and the user's inputs.
     * Element 1, if present, carries the draw results. An empty list of numbers adds no row. A JSON
     * error part way through leaves whatever lists were already filled in place.
     */
    public void handleNumbersResponse(Response<ResponseBody> response)
    {
        Log.d("MyNumbersFragment", "Response Code " + response.code());

        // Any status outside the 2xx range goes to the error branch below.
        if (response.isSuccessful())
        {
            try
            {
                // The body is read into a string once, since the same stream cannot be read a
                // second time.
                String resp = response.body().string() ;
                Log.d("MyNumbersFragment", "Response Body " + resp);

                //Rows of an earlier answer are replaced, not repeated
                myNumberRows.clear();
                latestWinningRows.clear();
                previousRows.clear();

                //Extracting lottery details list
                JSONArray lotteryJsonArray = new JSONArray(new JSONObject(resp).getString("lottery"));

                //extract Jackpot Amount
                jackpotAmount = new JSONObject(lotteryJsonArray.get(0).toString()).getString("jackpot_amount");
                Log.d("MyNumbersFragment", "jackpotAmt "+jackpotAmount);

                //Extracting Inputs array from the first lottery object
                JSONArray inputsJsonArray = new JSONArray (new JSONObject(lotteryJsonArray.get(0).toString()).getString("inputs"));

                //Parse and add to list
                Log.d("MyNumbersFragment", "My Numbers");
                Log.d("MyNumbersFragment", inputsJsonArray.toString());

                for (int i = 0; i < inputsJsonArray.length(); i++)
                {
                    JSONObject userObj = (JSONObject) inputsJsonArray.get(i);

                    String[] numbersArray = splitNumbers(userObj.getString("inputs"));

                    //add numbers to array list, unless there are none
                    if (numbersArray.length > 0)
                    {
                        myNumberRows.add(numbersArray);
                    }
                }

                //adapter
                numbersAdapter = new MyNumbersAdapter(getActivity(), myNumberRows);
                // A new adapter is set on every successful answer, so the list shows the rows just
                // parsed.
                myNumbersList.setAdapter(numbersAdapter);

                //Extract winning numbers - if exists
                if (lotteryJsonArray.length() > 1)
                {

                    JSONObject winningNumbersObj = (JSONObject) lotteryJsonArray.get(1);

                    //latest/previous winning numbers
                    Log.d("MyNumbersFragment", "Latest Winning Numbers");
                    Log.d("MyNumbersFragment", winningNumbersObj.getString("winning_numbers"));

                    //adapter
                    if ( ! AppUtils.isNullOrEmpty(winningNumbersObj.getString("winning_numbers"))){

                        String[] latestWinningNumbers = splitNumbers(winningNumbersObj.getString("winning_numbers"));
                        if (latestWinningNumbers.length > 0)
                        {
                            latestWinningRows.add(latestWinningNumbers);
                        }

                        //populate array list - latest winning numbers
                        latestWinningAdapter = new LatestWinningNumbersAdapter(getActivity(), latestWinningRows);
                        latestWinningList.setAdapter(latestWinningAdapter);
                    }

                    //user winning numbers (previous winning numbers)
                    JSONArray userWinningNumbersArray = winningNumbersObj.getJSONArray("user_winning_numbers");

                    //populate array list
                    Log.d("MyNumbersFragment", "My Winning Numbers");
                    Log.d("MyNumbersFragment", userWinningNumbersArray.toString());

                    //Total Winners
                    if ( ! AppUtils.isNullOrEmpty(winningNumbersObj.getString("total_winners"))) {
                        String totalWinners = winningNumbersObj.getString("total_winners");

                        // The count view is looked up in the activity's layout, not in this
                        // fragment's view.
                        TextView tWinnersTextView = getActivity().findViewById(R.id.total_winners_count);
                        tWinnersTextView.setText(totalWinners);
                    }

                    //winning numbers list data
                    for (int j = 0; j < userWinningNumbersArray.length(); j++)
                    {
                        JSONObject prevResultsObj = (JSONObject) userWinningNumbersArray.get(j);
                        String[] userWinningNumbers = splitNumbers(prevResultsObj.getString("inputs"));

                        //add numbers to array list, unless there are none
                        if (userWinningNumbers.length > 0)
                        {
                            previousRows.add(userWinningNumbers);
                        }
                    }

                    //populate array list - previous winning numbers
                    previousResultsAdapter = new PreviousResultsAdapter(getActivity(), previousRows);
                    // Rows come from the user_winning_numbers entries, each split the same way as
                    // the user's own inputs.
                    previousResultsList.setAdapter(previousResultsAdapter);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException jsonEx)
            {
                jsonEx.printStackTrace();
            }
        }
        else
        {
            Log.d("MyNumbersFragment", "My Numbers Error");

            try
            {
                //500 Internal Server Error
                if (response.code() == 500)
                {
                    // Only a 500 status shows a toast; every other error status is just logged.
                    AppUtils.showToast(getActivity(), getString(R.string.server_error));
                }

                Log.d("MyNumbersFragment", "Response Body " + response.errorBody().string());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        //Hide loading indicator
        loading = false;
        ((BaseActivity) getActivity()).hideProgress();
    }

    /**
     * Strips two characters from each end and splits on the quoted comma. For example
     * ["1","2","3"] becomes 1","2","3, which splits into 1, 2 and 3. Input shorter than four
     * characters, such as the empty list "[]", gives an empty array.
     */
    public String[] splitNumbers(String num)
    {
        if (num.length() < 4)
        {
            return new String[0];
        }

        num = num.substring(2);                          //trim input chars from start
        num = num.substring(0, num.length() - 2);        //trim input chars from end

        //add & split numbers based on delimiter
        String[] numbersArray = num.split("\",\"");

        return numbersArray;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Get user details and token from local preferences
        user = AppUtils.loadUser(getContext());

        //array lists
        myNumberRows = new ArrayList<String[]>();
        latestWinningRows = new ArrayList<String[]>();
        previousRows = new ArrayList<String[]>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_numbers, container, false);

        myNumbersList = view.findViewById(R.id.my_numbers_listview);
        latestWinningList = view.findViewById(R.id.latest_winning_numbers_listview);
        previousResultsList = view.findViewById(R.id.previous_results_listview);

        // Set only on the user's own list, whose adapter is built over myNumberRows, so position
        // indexes that list directly.
        itemClickListener = (AdapterView<?> parent, View itemView, int position, long id) ->
        {
            selectedIndex = position;

            if (hasStoragePermission())
            {
                //Storage Permissions already granted
                openShareScreen();
            }

            else
            {
                //request storage permissions
                requestStoragePermission();
            }
        };
        myNumbersList.setOnItemClickListener(itemClickListener);

        // Runs each time the view is created, so a rebuilt view fetches again unless a request is
        // still pending.
        loadNumbers();

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (request != null)
        {
            // Cancelling makes Retrofit call onFailure with isCanceled true, which avoids the
            // connection toast.
            request.cancel();
        }

        // The cancelled call's failure runs after the detach, so the indicator is hidden here.
        if (loading)
        {
            ((BaseActivity) getActivity()).hideProgress();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        Log.d("MyNumbersFragment", "Read or Write Permission granted now - onRequestPermissionsResult");

        // Only code 101, the code used by requestStoragePermission, is handled; other codes do
        // nothing.
        switch (requestCode)
        {
            //storage permissions request
            case 101:
            {
                // Both results must be granted to open the share screen; a mix of one granted and
                // one denied matches neither branch and nothing happens.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("MyNumbersFragment", "Read or Write Permission granted now");

                    // permission was granted
                    openShareScreen();
                }

                else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED && grantResults[1] == PackageManager.PERMISSION_DENIED)
                {
                    Log.d("MyNumbersFragment", "Permission denied");

                    boolean showRationale = false;

                    // A rationale for either permission means the user can still be asked, so the
                    // request is made again.
                    if (shouldShowRequestPermissionRationale(permissions[0]) ||
                            shouldShowRequestPermissionRationale(permissions[1]))
                    {
                        showRationale = true;
                    }

                    //without a rationale the permission can only be granted from the app settings
                    if (!showRationale)
                    {
                        Log.d("MyNumbersFragment", "show Rational is true, You can not request permission again and can only redirect to settings");
                        showPermissionSettingsDialog();
                    }

                    else
                    {
                        Log.d("MyNumbersFragment", "show Rational is false");
                        requestStoragePermission();
                    }
                }
            }
        }
    }

    protected void requestStoragePermission()
    {
        Log.d("MyNumbersFragment", "Read or Write Permission requested");

        // WRITE comes first and READ second, matching indexes 0 and 1 checked in
        // onRequestPermissionsResult.
        requestPermissions(new String[]
                {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 101);
    }

    protected boolean hasStoragePermission()
    {
        // Returns false only when neither permission is granted; holding either one of the two is
        // enough for true.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d("MyNumbersFragment", "Read or Write Permission not granted");
            return false;
        }

        else
        {
            Log.d("MyNumbersFragment", "Read or Write Permission already granted");
            return true;
        }
    }

    public void showPermissionSettingsDialog()
    {
        new android.app.AlertDialog.Builder(getContext()).setTitle(R.string.storage_permission_alert_title)
                .setMessage(R.string.storage_permission_alert_msg).setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(R.string.storage_permission_alert_open_button, (dialog, which) ->
                {
                    //Go to app settings
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getActivity().getPackageName(), null));
                    // Starts the settings screen as a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }).setNegativeButton(R.string.cancel, null).show();
    }

    public void openShareScreen()
    {
        Intent intent = new Intent(getActivity(), ShareNumbersActivity.class);

        //pass selected row array items and Jackpot Amount
        intent.putExtra("share_numbers", myNumberRows.get(selectedIndex));
        intent.putExtra("jackpot_amount", jackpotAmount);

        startActivity(intent);
    }
}
