/*
 * Screen that only runs its parent activity's creation step and adds no layout or state of its
 * own.
 */
package com.lorbevan.alcarerapp.app.Calender.Event;

import android.os.Bundle;

import com.lorbevan.alcarerapp.app.Core.View.ParentAllActivity;

public class EventActivity extends ParentAllActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
