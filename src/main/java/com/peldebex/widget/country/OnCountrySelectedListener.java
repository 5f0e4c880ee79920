/*
 * Told which country the user picked in a CountryPicker.
 */
package com.peldebex.widget.country;

public interface OnCountrySelectedListener {
    void onCountrySelected(Country country);
}
