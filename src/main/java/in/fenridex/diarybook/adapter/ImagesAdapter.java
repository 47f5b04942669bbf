/*
 * Keeps the editor's pictures in one list whose last element is the ADD_MORE sentinel. Positions 0
 * to size-2 are pictures, and the sentinel's index equals the picture count. Inserts go just
 * before the sentinel. Tapping a picture opens the viewer, tapping its remove mark drops it, and
 * tapping the sentinel asks the listener for more. Removals and moves set imagesChanged and are
 * reported through ImagesListener.
 */
package in.fenridex.diarybook.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.addentry.ActivityViewImage;
import in.fenridex.diarybook.util.LApplication;

import java.util.ArrayList;

/**
 * The editor's picture strip: full paths of the entry's images, always followed by the "Add more"
 * cell. Removing or moving a picture counts as a change of the entry; loading pictures with
 * addImages does not.
 */
public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ImageHolder> {

    /**
     * Callbacks to the editor: a request for more pictures, the cap being hit, the last picture
     * being removed, and any removal or move.
     */
    public interface ImagesListener {
        void onAddImageClicked();

        void onMaxImagesReached();

        void onImagesEmpty();

        void onImagesChanged();
    }

    /**
     * Sentinel value compared with equals; a path equal to this string is drawn and handled as the
     * add cell.
     */
    private static final String ADD_MORE = "Add more";
    /**
     * Cap on pictures, not counting the sentinel.
     */
    private static final int MAX_IMAGES = 10;

    private final Activity activity;
    private final ImagesListener listener;
    private final ArrayList<String> images = new ArrayList<>();
    private ItemTouchHelper itemTouchHelper;
    private final int thumbnailSize;

    /**
     * Set to true on a removal or a move and never reset inside this adapter.
     */
    public boolean imagesChanged;
    public boolean isViewingImage;

    public ImagesAdapter(Activity activity, ImagesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The sentinel goes in first so the list is never empty and every later insert lands
        // before it.
        images.add(ADD_MORE);
        thumbnailSize = (int) (88 * activity.getResources().getDisplayMetrics().density);
        // The editor reorders by swapping getImages() and calling notifyItemMoved itself.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                imagesChanged = true;
                ImagesAdapter.this.listener.onImagesChanged();
            }
        });
    }

    /**
     * The live list, "Add more" last.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    /**
     * Adds full paths before the "Add more" cell, up to MAX_IMAGES pictures.
     */
    public void addImages(ArrayList<String> paths) {
        for (String path : paths) {
            // size() - 1 is the picture count. With 10 pictures the list holds 11 elements, so the
            // loop reports the cap once, stops, and drops the remaining paths.
            if (images.size() - 1 >= MAX_IMAGES) {
                listener.onMaxImagesReached();
                break;
            }
            // Inserting at the sentinel's index pushes the sentinel one place right, so it stays
            // last.
            int position = images.size() - 1;
            images.add(position, path);
            notifyItemInserted(position);
        }
    }

    /**
     * The editor's helper drags a picture on a long press by itself (its callback keeps "Add more"
     * in place).
     */
    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        String path = images.get(position);
        if (ADD_MORE.equals(path)) {
            // Clears a recycled holder's old thumbnail, since the sentinel cell shows no image.
            holder.ivImage.setImageDrawable(null);
            holder.tvAdd.setVisibility(View.VISIBLE);
            holder.tvRemove.setVisibility(View.GONE);
        } else {
            Thumbnails.load(holder.ivImage, path, thumbnailSize);
            holder.tvAdd.setVisibility(View.GONE);
            holder.tvRemove.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView ivImage;
        final TextView tvAdd;
        final TextView tvRemove;

        ImageHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            tvAdd = itemView.findViewById(R.id.tv_add);
            tvRemove = itemView.findViewById(R.id.tv_remove);
            itemView.setOnClickListener(this);
            tvRemove.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (ADD_MORE.equals(images.get(position))) {
                // The cap is checked again here, so a full strip reports the limit instead of
                // asking for more pictures.
                if (images.size() - 1 >= MAX_IMAGES) {
                    listener.onMaxImagesReached();
                } else {
                    listener.onAddImageClicked();
                }
            } else if (v == tvRemove) {
                // Only pictures reach this branch, because the sentinel is handled above and its
                // remove mark is hidden.
                images.remove(position);
                notifyItemRemoved(position);
                imagesChanged = true;
                listener.onImagesChanged();
                // A size of 1 means only the sentinel is left, so the last picture has just gone.
                if (images.size() == 1) {
                    listener.onImagesEmpty();
                }
            } else {
                // Keeps the editor from asking for the lock while the viewer is open.
                isViewingImage = true;
                // The viewer gets the live list, sentinel included, through the application
                // object; position picks the tapped picture in it.
                LApplication.setImageList(images);
                Intent intent = new Intent(activity, ActivityViewImage.class);
                intent.putExtra("position", position);
                activity.startActivity(intent);
            }
        }
    }
}
