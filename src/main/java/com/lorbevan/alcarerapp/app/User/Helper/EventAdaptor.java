/*
 * Binds a list of EventDTO objects to RecyclerView rows, showing each event's title and detail in
 * the event_row layout. The adapter keeps the caller's list reference, so add and remove change
 * that same list and then redraw every row.
 */
package com.lorbevan.alcarerapp.app.User.Helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.User.ViewModel.EventDTO;

import java.util.List;

public class EventAdaptor extends RecyclerView.Adapter<EventAdaptor.Event> {


    public static class Event extends RecyclerView.ViewHolder

    {


        TextView title, detail;


        public Event(View view)

        {

            super(view);


            title = view.findViewById(R.id.eventTitle);

            detail = view.findViewById(R.id.eventDetail);

        }


    }



    /**
     * Same list object the caller passed in; it may be null, which getItemCount tolerates.
     */
    private List<EventDTO> eventList;

    @NonNull
    @Override
    public EventAdaptor.Event onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_row, parent, false);


        return new EventAdaptor.Event(view);

    }


    public EventAdaptor(List<EventDTO> eventList) {

        this.eventList = eventList;

    }


    @Override

    public void onBindViewHolder(Event holder, final int position) {

        holder.title.setText(eventList.get(position).title);
        holder.detail.setText(eventList.get(position).detail);

    }


    @Override

    public int getItemCount() {

        // A null list yields an empty view instead of failing.
        if(eventList != null){

            return eventList.size();
        }

        else{

            return 0;
        }
    }


    public void add(EventDTO event) {

        // Needs a non-null list; notifyDataSetChanged then rebinds all visible rows rather than
        // only the new one.
        eventList.add(event);

        notifyDataSetChanged();

    }


    public void remove(int position) {

        // Removes by index, so position must lie between 0 and size minus one.
        eventList.remove(position);

        notifyDataSetChanged();

    }
}
