/*
 * Turns a Playlist into rows for an Android list view. getCount and getItem read the playlist
 * directly. getView inflates a single row layout, caches its child views in a ViewHolder tag and
 * fills them from several sources: the AudioItem at that position, the playlist's current track
 * and player state, and the AudioCacheStore's cache status and saved progress. The playlist and
 * the state source can each be replaced at runtime through setters that force a full redraw, and
 * either may be null.
 */
package com.ixritia.maha;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * List adapter with one row per playlist item, showing a play marker, a status line and a relative
 * date. A null playlist gives an empty list.
 */
public final class PlaylistAdapter extends BaseAdapter {
    
    /**
     * May be null. Every read of it below checks first, which is how a missing playlist becomes
     * zero rows and unbound views.
     */
    private Playlist playlist;
    /**
     * Gives each item's cache status and saved playback position, looked up by item id. When it is
     * null, only the status line is affected, and it is blanked.
     */
    private AudioCacheStore stateSource;
    
    private LayoutInflater inflater;
    private boolean htmlEnabled;
    private final int rowLayoutId;

    /**
     * Every row uses this one layout, which is why getViewTypeCount returns 1 and getItemViewType
     * returns 0.
     */
    public PlaylistAdapter(Context context, Playlist playlist, AudioCacheStore stateSource) {
        inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.stateSource = stateSource;

        rowLayoutId = R.layout.podcast_list_row_podcast14496;
    }

    /**
     * Swapping the playlist or the state source redraws all visible rows.
     */
    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged makes the list ask getCount again and rebind its visible rows, so a
        // new or null playlist shows at once. The constructor does not call it, because nothing is
        // displayed yet.
        notifyDataSetChanged();
    }

    public final void setStateSource(AudioCacheStore stateSource) {
        this.stateSource = stateSource;
        notifyDataSetChanged();
    }
    
    @Override
    public final int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        // Returns the AudioItem as a plain Object, or null when there is no playlist.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids follow row order, not item identity.
        return position;
    };

    @Override
    public final boolean hasStableIds() {
        return true;
    };

    @Override
    public final int getViewTypeCount() {
        return 1;
    };

    @Override
    public final int getItemViewType(int position) {
        return 0;
    };
    
    /**
     * Builds a row or reuses one. A recycled view must still carry the ViewHolder tag it got when
     * it was inflated.
     */
    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // ----- ----- Row View Setup ----- -----

        if (view == null) {
            // Passing the parent with attachToRoot false lets the row's layout params fit the
            // parent without adding the row to it. The list adds the returned view itself.
            view = inflater.inflate(rowLayoutId, parent, false);
            // If inflation yields null, holder stays null and the view is returned with no data
            // bound.
            if(view != null) {
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.description = (TextView) view.findViewById(R.id.description);
                holder.playMarker = (ImageView) view.findViewById(R.id.play_marker);
                holder.status = (TextView) view.findViewById(R.id.status);
                holder.date = (TextView) view.findViewById(R.id.date);
                view.setTag(holder);
            } else holder = null;
        } else {
            // Reusing the cached holder skips the five findViewById lookups on every bind of a
            // recycled row.
            holder = (ViewHolder) view.getTag();
        }

        // ----- ----- Row Data Setup ----- -----
        if(playlist != null && holder != null) {
            // Each field below is written on every bind, because a recycled row still shows the
            // previous item's text and marker.
            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                // Any child view may be missing from the layout, so each field is written only if
                // it was found.
                if (holder.title != null)
                    holder.title.setText(item.getTitle());

                if (holder.description != null) {
                    String time = "";
                    String desc = "";

                    // Joins duration and description. For example, "3:05" and "Intro" give "3:05 -
                    // Intro", and either one alone appears without the separator. The extra 3 in
                    // the capacity covers " - ".
                    if (item.getDuration() > 0)
                        time = TimeFormatter.formatDuration(item.getDuration());

                    // Html.fromHtml strips markup and decodes entities, and toString drops the
                    // resulting spans, so only plain text reaches the row.
                    if (item.getDescription() != null)
                        desc = htmlEnabled ? Html.fromHtml(item.getDescription()).toString()
                                : item.getDescription();
                    
                    StringBuilder descBuilder = new StringBuilder(time.length() + desc.length() + 3);
                    descBuilder.append(time);
                    
                    if (desc.length() > 0) {
                        if (time.length() > 0)
                            descBuilder.append(" - ");
                        descBuilder.append(desc);
                    };

                    holder.description.setText(descBuilder);
                }

                if (holder.playMarker != null) {
                    // Only the current track shows a marker. Stopped and Paused have their own
                    // icons, and every other state gets the playing icon.
                    if(playlist.isCurrentTrack(position)) {
                        // The player state is read for each branch. Stopped keeps a marker of its
                        // own rather than hiding it, so the current track stays marked while
                        // nothing plays.
                        if(playlist.getPlayerState() == PlayerState.Stopped)
                            holder.playMarker.setImageResource(R.drawable.indicator_current_track);
                        else if(playlist.getPlayerState() == PlayerState.Paused)
                            holder.playMarker.setImageResource(R.drawable.indicator_paused);
                        else 
                            holder.playMarker.setImageResource(R.drawable.indicator_playing);
                        
                        holder.playMarker.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the marker's space, so row text stays
                        // aligned.
                        holder.playMarker.setVisibility(View.INVISIBLE);
                    }
                }
                
                // The raw date string is written first. It is replaced by a relative span such as
                // "5 min. ago" when DateParser can parse it.
                if(holder.date != null) holder.date.setText(item.getDate());
                
                //Write relative time if it's valid
                if(item.getDate() != null && item.getDate().length() > 0) {
                    // DateParser gives null for text it cannot read, and the raw string is then
                    // written again.
                    Date published = DateParser.parse(item.getDate());
                    // Taken on each bind, so the span is relative to the moment the row is drawn.
                    // A row that stays on screen keeps its old span until it is rebound.
                    Date now = new Date();
                    
                    if(published != null) {
                        // Both values are epoch milliseconds. For example, a then that lies 300000
                        // ms before currentTime is a five-minute span, shown in abbreviated
                        // minutes.
                        long then = published.getTime();
                        long currentTime = now.getTime();
                        // Minute resolution with abbreviated wording, so spans under a minute are
                        // not shown in seconds.
                        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(then, currentTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
                        holder.date.setText(relativeTime.toString());
                    }
                    else holder.date.setText(item.getDate());
                }
                
                //Write status in summary view
               if(holder.status != null && stateSource != null) 
               {
                   // A paused or stopped item with a saved position shows that position, plus a
                   // percentage when the duration is known. Ready, error and cancelled items are
                   // blank, and any other state shows its label.
                   CacheStatus status = stateSource.getStatus(item.getId());
                   
                   if(status == CacheStatus.PAUSED) {
                       Context context = holder.status.getContext();
                       // The saved position for this item id. A value of 0 or less counts as no
                       // position.
                       int savedPosition = stateSource.getProgress(item.getId());
                       if(savedPosition > 0) {
                           int duration = item.getDuration();
                           if(duration > 0) {
                               // The position is divided by 1000 before it goes to formatPercent
                               // along with the item's duration, so 90000 is passed as 90. The
                               // time shown next to it uses the undivided value.
                               holder.status.setText(context.getString(R.string.paused_at_x_with_percent, TimeFormatter.format(savedPosition), TimeFormatter.formatPercent(savedPosition / 1000, duration)));
                           } else {
                               holder.status.setText(context.getString(R.string.paused_at_x, TimeFormatter.format(savedPosition)));
                           }
                       } else {
                           // A paused item with no saved position falls back to the plain paused
                           // label.
                           holder.status.setText(status.getLabel(context));
                       }
                   } 
                   else if(status == CacheStatus.STOPPED) {
                       // STOPPED follows the same saved-position rules and uses the same strings
                       // as PAUSED. The one difference is that with no saved position the line is
                       // left blank instead of labelled.
                       Context context = holder.status.getContext();
                       int savedPosition = stateSource.getProgress(item.getId());
                       if(savedPosition > 0) {
                           int duration = item.getDuration();
                           if(duration > 0) {
                               holder.status.setText(context.getString(R.string.paused_at_x_with_percent, TimeFormatter.format(savedPosition), TimeFormatter.formatPercent(savedPosition / 1000, duration)));
                           } else {
                               holder.status.setText(context.getString(R.string.paused_at_x, TimeFormatter.format(savedPosition)));
                           }
                       } else {
                           holder.status.setText("");
                       }
                   }
                   else if(status == CacheStatus.READY || status == CacheStatus.ERROR || status == CacheStatus.CANCELLED)
                   {
                      holder.status.setText("");
                   }
                   else
                   {
                      // getLabel is given the row's context so it can resolve its string resource.
                      holder.status.setText(status.getLabel(holder.status.getContext()));
                   }
               }
                else if(holder.status != null)
                {
                    // With no state source the status is cleared, so a recycled row keeps no stale
                    // text.
                    holder.status.setText("");
                }
            } else {
                // A null item gets an error title and an empty description, which overwrites
                // whatever the recycled row held.
                if (holder.title != null)
                    holder.title.setText("Error: item " + position + " is null");
                if (holder.description != null)
                    holder.description.setText("");
            }
        }

        // A null view reaches this point only when inflation failed. In every other case the same
        // view comes back, whether or not data was bound to it.
        return view;
    }
}
