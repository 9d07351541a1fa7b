package com.telvalio.app.model;

/**
 * A map marker's data for MainFragment.setUpdateMarker, which reads none of it.
 */
public class DataItem {
}
