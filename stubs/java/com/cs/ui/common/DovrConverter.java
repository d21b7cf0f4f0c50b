/*
 * Stand-in for the host library's period converter (not in this repository): a month or a
 * quarter of a year to its first and last day as yyyyMMdd.
 */
package com.cs.ui.common;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class DovrConverter {

    public enum DovrTipleri {
        AYLIK, RUBLUK
    }

    int dovr;
    int year;
    int months;

    public DovrConverter(int dovr, int year, DovrTipleri tip) {
        this.dovr = dovr;
        this.year = year;
        months = tip == DovrTipleri.RUBLUK ? 3 : 1;
    }

    LocalDate start() {
        return LocalDate.of(year, (dovr - 1) * months + 1, 1);
    }

    public String getStartDate() {
        return start().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    public String getEndDate() {
        return start().plusMonths(months).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
    }
}
