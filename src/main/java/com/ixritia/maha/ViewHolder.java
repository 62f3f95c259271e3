/*
 * Holds five view references: title, description, play marker, status and date.
 */
package com.ixritia.maha;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
    TextView title;
    TextView description;
    ImageView playMarker;
    TextView status;
    TextView date;
}
