package responses;

import entities.EMobileDayBook;

public class DayBookResponse {
    public EMobileDayBook DayBook;
}
