package com.jalrozo.megacash;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalrozo.megacash.adapter.NumberGridAdapter;
import com.jalrozo.megacash.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the numbers 1 to 50, of which the user chooses nine. A tap chooses a number or takes it
 * back.
 */
public class ChooseNumbersActivity extends BaseActivity {

    /**
     * Grid labels; position i shows the number i + 1.
     */
    String numbers[] = new String[50];
    /**
     * The chosen numbers (1-based) in the order they were tapped, at most nine.
     */
    List<Integer> chosen = new ArrayList<Integer>();
    private GridView numbersGrid;


    public void Back(View view) {
        onBackPressed();
    }

    public void toggleNumber(int number) {
        if (chosen.contains(number)) {
            chosen.remove(Integer.valueOf(number));
        } else if (chosen.size() < 9) {
            chosen.add(number);
        }
        Log.d("ChooseNumbersActivity", "Chosen " + chosen);
        ((NumberGridAdapter) numbersGrid.getAdapter()).notifyDataSetChanged();
    }

    public void showSelectedNumbers(View view) {
        if (chosen.size() == 9) {
            Intent intent = new Intent(this, SelectedNumbersActivity.class);
            intent.putIntegerArrayListExtra("chooseNumberArray", new ArrayList<Integer>(chosen));
            startActivity(intent);
        } else {
            AppUtils.showToast(this, getString(R.string.choose_nine_numbers));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_numbers);

        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = String.valueOf(i + 1);
        }

        numbersGrid = findViewById(R.id.numbers_grid);
        numbersGrid.setAdapter(new NumberGridAdapter(this, numbers, chosen));
        numbersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are 0-based, the numbers 1-based.
                toggleNumber(position + 1);
            }
        });
    }
}
