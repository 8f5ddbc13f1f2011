package de.talvizo.dewpointandroid.helper;

import de.talvizo.dewpointandroid.R;

public class Calculations {
    // Return the value in degree Celsius from temperature and humidity
    public static double GetDewPoint(double temp, double hum) {
        double saturationVaporCurrent = GetSaturationVaporPressure(temp);
        double vaporPressure = hum * saturationVaporCurrent / 100d;
        // Inverse Magnus formula, rounded to one decimal; 20 °C at 50 % gives vapour 11.67 and dew
        // point 9.3. A hum of 0 makes the result NaN, which Math.round turns into 0.
        return Math.round((-430.22d + 237.7d * Math.log(vaporPressure)) / (-Math.log(vaporPressure) + 19.08d) * 10) / 10d;
    }

    // Return the humidity at the target temperature from temperature and humidity
    public static double GetHumidity(double temp, double targetTemp, double hum) {
        // Vapour pressure at the rounded dew point over saturation at the target temperature,
        // capped at 100 and rounded to a whole percent.
        double humidity = (GetSaturationVaporPressure(GetDewPoint(temp, hum)) * 100d) / GetSaturationVaporPressure(targetTemp);
        return Math.round(humidity > 100d ? 100d : humidity);
    }

    public static double GetSaturationVaporPressure(double temp) {
        // Magnus formula: 6.1078 at 0 °C, about 23.3 at 20 °C.
        double saturationVaporPressure = Math.pow(10, 7.5 * temp / (temp + 237.7d)) * 6.1078d;
        return saturationVaporPressure;
    }


    // Saturation vapour pressure of water for temperatures from -30 to 374 degrees Celsius, 0 outside
    public static double SattdampfDruckWasser(double lTcelsius) {
        double lKoeffA0 = 5.426651;
        double lKoeffA1 = 0.00013869d;
        double lKoeffA2 = -2005.1d;
        double lKoeffA3 = 1.1965e-11d;
        double lKoeffA8 = -0.0057148d;
        double lKoeffA9_1 = -12d;
        double lKoeffA9_2 = 4.0d;
        double lKoeffA10 = -0.0044d;
        double lKoeffA11_1 = 0.422d;
        double lKoeffA11_2 = 0.577d;
        double lKoeffA11_4 = 1.25d;

        double lTkelvinGrad = 273.15d + lTcelsius;
        double lKeple = lTkelvinGrad / 647.3d;

        // The upper bound keeps 374.11 - lTcelsius positive, so its fractional power below stays
        // defined.
        if (lTcelsius >= -30d && lTcelsius <= 374d) {
            double lTquad = lTkelvinGrad * lTkelvinGrad - 293700d;

            // Exponent des Drucks
            double lPIwasser = lKoeffA2 / lTkelvinGrad + lKoeffA0
                    + lTquad * lKoeffA1 / lTkelvinGrad * (Math.pow(10, lKoeffA3 * lTquad * lTquad) - 1d)
                    + Math.pow(10, Math.pow(374.11d - lTcelsius, lKoeffA11_4) * lKoeffA8) * lKoeffA10;

            double lExp = Math.exp(Math.pow(lKeple, lKoeffA9_2) * lKoeffA9_1);

            // Bilde absoluten Druck
            return Math.pow(10, lPIwasser) * 1.01325d
                    + (lKeple - lKoeffA11_1) * (lKoeffA11_2 - lKeple) * Math.exp(lExp) * 0.00980665d;
        } else {
            return 0;
        }
    }

    //Reverse calculate temp from saturation multiplier
    public static double GetTempFromSaturationVaporPressure(double sat) {
        double temp;
        // Solves the Magnus formula for temperature; 23.34 gives back 20. A sat of 0 or less has
        // no finite result.
        temp = (237.7d * Math.log10(sat / 6.1078d)) / (7.5d - Math.log10(sat / 6.1078d));
        return temp;
    }

    // Temperature at which the air reaches 80% relative humidity
    public static double Get80PercentTemp(double temp, double hum) {
        // Dividing the dew-point vapour pressure by 0.8 gives the saturation pressure at which it
        // is 80 %; 20 °C at 50 % gives about 12.7 °C.
        double kurventemp = GetSaturationVaporPressure(GetDewPoint(temp, hum)) * 100d / 80.0d;
        double temp80 = GetTempFromSaturationVaporPressure(kurventemp);
        return temp80;
    }

    /**
     * Bounds are inclusive: red outside the tolerance band, yellow outside the optimum band, else
     * green.
     */
    public static int GetColorHumidityIn(Settings settings, double humidity) {
        if (humidity < settings.HumidityInToleranceLow || humidity > settings.HumidityInToleranceHigh)
            return R.drawable.edittext_red;
        else if (humidity < settings.HumidityInOptimumLow || humidity > settings.HumidityInOptimumHigh)
            return R.drawable.edittext_yellow;
        else return R.drawable.edittext_green;
    }

    /**
     * Green when the indoor humidity exceeds the new one by at least the tolerance, yellow when it
     * is merely not lower; indoor humidity below the tolerance floor flips the colour.
     */
    public static int GetColorHumidityNew(Settings settings, double humidityNew, double humidityIn) {
        //+Diff  um den Taupunkt optimal zu haben
        if (humidityNew + settings.ToleranceCalculatedHumidity <= humidityIn) {
            if (humidityIn < settings.HumidityInToleranceLow)
                return R.drawable.edittext_red; else
                return R.drawable.edittext_green;
        }

        if (humidityNew - 0 <= humidityIn) {
            if (humidityIn < settings.HumidityInToleranceLow)
                return R.drawable.edittext_red; else
                return R.drawable.edittext_yellow; }

        if (humidityIn < settings.HumidityInToleranceLow) return R.drawable.edittext_green;
        if (humidityNew < settings.HumidityInOptimumHigh && humidityIn < settings.HumidityInOptimumLow) return R.drawable.edittext_yellow;
        return R.drawable.edittext_red;
    }


    public static int GetImageSourceNewHumidity(Settings settings, double humidityNew, double humidityIn) {
        int color = GetColorHumidityNew(settings, humidityNew, humidityIn);

        if (color == R.drawable.edittext_green) return R.drawable.smiley_happy32;
        if (color == R.drawable.edittext_red) return R.drawable.smiley_sad32;
        return R.drawable.smiley_ok32;
    }

    /**
     * Returns a string resource id, or -1 when there is no suggestion, so callers must check for
     * -1.
     */
    public static int GetNoteHumidityNew(Settings settings, double humidityNew, double humidityIn) {
        //+Diff  um den Taupunkt optimal zu haben
        if (humidityNew + settings.ToleranceCalculatedHumidity <= humidityIn) {
            if (humidityIn < settings.HumidityInToleranceLow) return R.string.mainSuggestion_close_window;
            if (humidityIn > settings.HumidityInOptimumHigh) return R.string.mainSuggestion_open_window;}

        if (humidityNew - 0 <= humidityIn) {
            if (humidityIn < settings.HumidityInToleranceLow) return R.string.mainSuggestion_close_window; }

        else {
            if (humidityIn < settings.HumidityInToleranceLow) return R.string.mainSuggestion_open_window; }
        return -1;}

    public static double getQFE(double p, double deltaHeight, double temp) {
        double h = -0.0065; // Temperaturgradient in K/m
        double b = 5.255877432444129; // Exponent der barometrischen Hoehenformel
        // Barometric height formula with 0.19026 ≈ 1/5.2559; temp is in °C, and a positive
        // deltaHeight lowers the pressure.
        double c = Math.pow(p / 1.01325, 0.1902631887545696) + deltaHeight * h / (temp + 273.15);
        double d = Math.pow(c, b);
        double qfe = d * 1.01325;
        return qfe;
    }

    // Returns the airing time in minutes for the outside temperature, between 3 and 20
    public static int GetAiringTime(Double temperatureOutside) {
        int lueften = 20;
        // intValue truncates toward zero, so -5.9 becomes -5 and yields 4; 12.9 yields 12, and 21
        // or more yields 20.
        int temperature = temperatureOutside.intValue();
        if (temperature < -5) lueften = 3;
        else if (temperature < 0) lueften = 4;
        else if (temperature < 5) lueften = 5;
        else if (temperature < 21) lueften = temperature;
        return lueften;
    }

    // Absolute humidity in g/m³: vapour pressure (hPa) from the Magnus formula over the gas
    // constant of water vapour; 20 °C at 50 % gives about 8.6
    public static double GetAbsoluteHumidity2(double temperature, double relativeHumidity) {
        double vaporPressure = relativeHumidity * GetSaturationVaporPressure(temperature) / 100d;
        return 216.7d * vaporPressure / (temperature + 273.15d);
    }

    // Absolute humidity (mixing ratio) in g/kg of dry air; the pressure is in bar, as getQFE
    // returns it. 20 °C at 50 % and 1.01325 bar gives about 7.2
    public static double GetAbsoluteHumidity3(double temperature, double absolutePressure, double relativeHumidity) {
        double vaporPressure = relativeHumidity * GetSaturationVaporPressure(temperature) / 100d;
        return 622d * vaporPressure / (absolutePressure * 1000d - vaporPressure);
    }


}
