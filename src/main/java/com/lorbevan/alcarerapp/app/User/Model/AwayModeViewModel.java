/*
 * Plain data holder that wraps one ModeDTO, created in the constructor, carrying an away
 * schedule's start and end as display strings, epoch milliseconds and separate hour and minute
 * fields.
 */
package com.lorbevan.alcarerapp.app.User.Model;

public class AwayModeViewModel {
    public ModeDTO viewModel;
    public AwayModeViewModel(){
        viewModel = new ModeDTO();
    }

    public static class ModeDTO{
        public
        String endDate;
        public
         String startDate;
        public
        long endTimeInMIlls;
        public
        long startTimeInMills;
        public
        int endHour;
        public
        int endMin;
        public
        int startHour;
        public
         int startMin;
    }
}
