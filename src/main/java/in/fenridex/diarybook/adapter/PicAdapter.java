/*
 * Shows a list of picture paths as thumbnails and opens the tapped one full screen. Each path is
 * decoded by Thumbnails.load at a size fixed when the adapter is built. A tap hands the whole path
 * list to LApplication, raises the static pictureOpened flag and starts ActivityViewImage with
 * only the tapped index in the intent, so the viewer reads the paths from LApplication.
 */
package in.fenridex.diarybook.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.addentry.ActivityViewImage;
import in.fenridex.diarybook.util.LApplication;

import java.util.ArrayList;

/**
 * Read-only picture strip of the entry viewer. A tap opens the picture in ActivityViewImage.
 */
public class PicAdapter extends RecyclerView.Adapter<PicAdapter.PicHolder> {

    /**
     * Set when a picture is opened, so the viewer screen does not ask for the lock on that pause.
     */
    public static boolean pictureOpened;

    private final Activity activity;
    private final ArrayList<String> pictures = new ArrayList<>();
    private final int thumbnailSize;

    public PicAdapter(Activity activity) {
        this.activity = activity;
        // 88 dp converted to pixels. For example, density 2.0 gives 176 px, which Thumbnails.load
        // uses as the target for the shorter side.
        thumbnailSize = (int) (88 * activity.getResources().getDisplayMetrics().density);
    }

    public void clear() {
        pictures.clear();
        notifyDataSetChanged();
    }

    /**
     * Full paths of the pictures to add.
     */
    public void addPictures(ArrayList<String> paths) {
        // The old size is taken before addAll, so the inserted range starts right after the
        // existing rows. For example, 3 pictures plus 2 new ones notifies positions 3 and 4.
        int start = pictures.size();
        pictures.addAll(paths);
        notifyItemRangeInserted(start, paths.size());
    }

    @Override
    public PicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pic, parent, false);
        return new PicHolder(view);
    }

    @Override
    public void onBindViewHolder(PicHolder holder, int position) {
        Thumbnails.load(holder.ivPic, pictures.get(position), thumbnailSize);
    }

    @Override
    public int getItemCount() {
        return pictures.size();
    }

    class PicHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView ivPic;

        PicHolder(View itemView) {
            super(itemView);
            ivPic = itemView.findViewById(R.id.iv_pic);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row tapped while it is being removed or rebound has no position, and -1 must not
            // reach the viewer as an index.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            pictureOpened = true;
            LApplication.setImageList(pictures);
            Intent intent = new Intent(activity, ActivityViewImage.class);
            intent.putExtra("position", position);
            activity.startActivity(intent);
        }
    }
}
