package in.fenridex.diarybook.ui.addentry;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.chrisbanes.photoview.PhotoView;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.util.LApplication;

/**
 * One page of ActivityViewImage: image "position" of LApplication.getImageList(), shown full
 * screen. The list holds full file paths.
 */
public class FragmentViewImage extends Fragment {
    /**
     * Set before a page takes the user out of the app, so ActivityViewImage.onPause does not raise
     * show_lock. The activity clears it on every resume.
     */
    public static boolean keepUnlocked;

    @BindView(R.id.iv_pic)
    PhotoView imageView;

    public static FragmentViewImage newInstance(int position) {
        FragmentViewImage fragment = new FragmentViewImage();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_image, container, false);
        ButterKnife.bind(this, rootView);
        int position = getArguments().getInt("position", 0);
        String path = LApplication.getImageList().get(position);
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        return rootView;
    }
}
