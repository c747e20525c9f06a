/*
 * Generic listener list: listeners are added or removed, and fireEvent hands each one to a
 * FireHandler callback.
 */
package com.dalrodor.tabstart;

import java.util.ArrayList;
import java.util.List;

class ListenerListEx<L>
{
    private List<L> listenerList = new ArrayList<L>();

    public void add(L listener)
    {
        listenerList.add(listener);
    }

    public void fireEvent(FireHandler<L> fireHandler)
    {
        // Iterate over a copy so listeners may add or remove themselves while firing
        List<L> copy = new ArrayList<L>(listenerList);

        for (L l : copy)
        {
            fireHandler.fireEvent(l);
        }
    }

    public void remove(L listener)
    {
        listenerList.remove(listener);
    }

    public List<L> getListenerList()
    {
        // Returns the live backing list, not a copy, so changes made through it affect later
        // fireEvent calls.
        return listenerList;
    }

    public interface FireHandler<L>
    {
        void fireEvent(L listener);
    }
}
