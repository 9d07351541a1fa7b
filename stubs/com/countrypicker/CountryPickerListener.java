// Stand-in for the country picker library's listener: told the chosen country's name and
// ISO 3166 code (upper case, e.g. "IN").
package com.countrypicker;

public interface CountryPickerListener {

    void onSelectCountry(String name, String code);
}
