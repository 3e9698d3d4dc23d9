/*
 * Extends the plain string ArrayAdapter only to paint row backgrounds, both in the closed spinner
 * and in its dropdown list.
 */
package it.eng.catalogoverde.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter delle aziende nello spinner: le righe hanno colori di sfondo alterni.
 */
public class AlternateRowCursorAdapter extends ArrayAdapter<String> {

    private static final int[] COLORI = {Color.WHITE, Color.rgb(0xE8, 0xF5, 0xE9)};

    public AlternateRowCursorAdapter(Context context, int resource, List<String> aziende) {
        super(context, resource, aziende);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Recycled views keep their old colour, so it is set on every call. Position 0 gets white,
        // 1 light green, and 2 white again.
        view.setBackgroundColor(COLORI[position % COLORI.length]);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // The popup rows follow the same alternating rule.
        view.setBackgroundColor(COLORI[position % COLORI.length]);
        return view;
    }
}
