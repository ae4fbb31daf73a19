package com.zalvilor.component.WheelView;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface.
 */
public interface WheelViewAdapter {
      /**
       * Gets count of items.
       * @return the count of wheel items
       */
      int getItemsCount();
      
      /**
       * Get a View that displays an item.
       * @param index the item index
       * @param convertView the old view to reuse if possible
       * @param parent the parent that this view will eventually be attached to
       * @return the item View
       */
      View getItem(int index, View convertView, ViewGroup parent);

      /**
       * Get an View that displays the empty item.
       * @param convertView the old view to reuse if possible
       * @param parent the parent that this view will eventually be attached to
       * @return the empty item View
       */
      View getEmptyItem(View convertView, ViewGroup parent);

      /**
       * Register an observer that is called when changes happen to the data used by this adapter.
       * @param observer
       */
      void registerDataSetObserver(DataSetObserver observer);

      /**
       * Unregister an observer that has previously been registered with this adapter via
       * {@link #registerDataSetObserver}.
       * @param observer
       */
      void unregisterDataSetObserver(DataSetObserver observer);
}
