/*
 * Holds one lottery draw as plain fields: id, name, status, start and end date strings and jackpot
 * amount. AppUtils saves and loads it in app preferences under the key "lottery". isStillValid
 * uses the end date and status to decide whether the draw is still open.
 */
package com.jalrozo.megacash.model;

import com.jalrozo.megacash.util.AppUtils;

import java.util.Date;

public class Lottery {
    private long id = 0L;
    private String name;
    private String status;
    private String start_date;
    /**
     * isStillValid reads this through AppUtils.parseDate, so it must be in yyyy-MM-dd HH:mm:ss
     * form in UTC; a date-only value fails to parse.
     */
    private String end_date;
    private long jackpot_amount = 0L;



    public void Lottery() {

    }

    public void Lottery(long id, String name, String status, String start_date, String end_date, long jackpot_amount) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.start_date = start_date;
        this.end_date = end_date;
        this.jackpot_amount = jackpot_amount;
    }

    /**
     * True only when the end date is present, is not the text "null", parses, and lies after the
     * current moment, and the status equals ACTIVE ignoring case, so "active" also counts.
     */
    public boolean isStillValid() {
        boolean isValid = false;
        if (!AppUtils.isNullOrEmpty(end_date)) {
            Date last = AppUtils.parseDate(end_date);
            Date now = new Date();
            // An end date that cannot be parsed counts as not valid
            if (last != null && now.before(last) && status.equalsIgnoreCase("ACTIVE")) {
                isValid = true;
            }

        }
        return  isValid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public long getJackpot_amount() {
        return jackpot_amount;
    }

    public void setJackpot_amount(long jackpot_amount) {
        this.jackpot_amount = jackpot_amount;
    }


    @Override
    public String toString() {
        return id+ " "+ name+ " "+ start_date+ " "+ end_date+ " "+ jackpot_amount + " "+ status ;

    }
}
