/*
 * Stand-in for ScaleInAnimationAdapter of jp.wasabeef's recyclerview-animators, which no registry
 * serves with this API. Written for this app from how its lists call it: it wraps their adapter,
 * hands every call on to it, and scales each bound row in.
 */
package jp.wasabeef.recyclerview.animators.adapters;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class ScaleInAnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final float FROM_SCALE = 0.5f;
    private static final int DURATION = 300;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

    public ScaleInAnimationAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        mAdapter = adapter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This runs on every bind; the library's adapter by default animates each position only on
        // its first bind.
        mAdapter.onBindViewHolder(holder, position);
        ViewCompat.setScaleX(holder.itemView, FROM_SCALE);
        ViewCompat.setScaleY(holder.itemView, FROM_SCALE);
        ViewCompat.animate(holder.itemView).scaleX(1f).scaleY(1f).setDuration(DURATION).start();
    }

    @Override
    public int getItemCount() {
        return mAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        mAdapter.onViewRecycled(holder);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        mAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        mAdapter.unregisterAdapterDataObserver(observer);
    }
}
