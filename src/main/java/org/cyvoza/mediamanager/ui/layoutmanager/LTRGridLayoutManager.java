package org.cyvoza.mediamanager.ui.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LTRGridLayoutManager extends GridLayoutManager {
    public LTRGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean P1() {
        return false;
    }

    @Override
    protected boolean s2() {
        return false;
    }

    @Override
    public void b1(RecyclerView.v_2 recycler, RecyclerView.a0_2 state) {
        try {
            super.b1(recycler, state);
        } catch (IndexOutOfBoundsException exception) {
            exception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
