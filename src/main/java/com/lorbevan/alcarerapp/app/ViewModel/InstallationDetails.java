/*
 * Response envelope describing one installation, nested as functions that each hold values; a
 * value carries a format, a read string, a value id and a container with a raw value string.
 */
package com.lorbevan.alcarerapp.app.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class InstallationDetails
{
    public ServiceResponse serviceResponse;
    public InstallationInformation installation;

    public static class InstallationInformation
    {
        public static class Valuecontainer
        {
            public String value;

            public Valuecontainer()
            {
                this.value = "";
            }
        }

        public static class Value
        {
            public String format;
            public String read;
            public String value_id;


            public Valuecontainer valuecontainer;

            /**
             * Every string starts empty and the container is created here, so a Value built
             * without data gives empty strings rather than nulls.
             */
            public Value() {
                this.format = "";
                this.read = "";
                this.value_id = "";
                valuecontainer = new Valuecontainer();

            }
        }

        public static class Function
        {
            public Value[] values;
            public Function()
            {
                this.values = new Value[0];
            }
        }
    }
}
