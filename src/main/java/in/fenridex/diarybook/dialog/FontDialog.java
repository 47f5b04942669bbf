/*
 * Shows a themed dialog that lists fonts in a RecyclerView and passes the chosen font id to the
 * caller's listener. The dialog itself is the adapter's FontSelectListener, so a pick first closes
 * the dialog and then notifies the outer listener. Call setSelectedIndex before showFontDialog,
 * because the index is handed to the adapter when the dialog is built.
 */
package in.fenridex.diarybook.dialog;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.FontAdapter;
import in.fenridex.diarybook.util.LApplication;

public class FontDialog implements FontSelectListener{
    private FontSelectListener mListener;
    private Activity mContext;
    private int mSelectedIndex;
    private AlertDialog alertDialog;

    public FontDialog(Activity context, FontSelectListener listener){
        this.mListener = listener;
        this.mContext = context;
    }

    public void showFontDialog(){
        View view = mContext.getLayoutInflater().inflate(R.layout.dialog_fonts, null);
        AlertDialog.Builder builder;
        // Theme mode 1 selects the light dialog style; every other value uses the dark one.
        if (1 == LApplication.getThemeMode()) {
            builder = new AlertDialog.Builder(mContext, R.style.AlertDialogLight);
        }else {
            builder = new AlertDialog.Builder(mContext, R.style.AlertDialogDark);
        }
        builder.setView(view);
        // Kept in a field so onFontSelected can dismiss it.
        alertDialog = builder.create();

        FontAdapter fontAdapter = new FontAdapter(this, mContext, mSelectedIndex);
        RecyclerView fontRecyclerView = view.findViewById(R.id.rv_fonts);
        fontRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        fontRecyclerView.setAdapter(fontAdapter);
        alertDialog.show();
    }

    @Override
    public void onFontSelected(int fontId) {
        alertDialog.dismiss();
        mListener.onFontSelected(fontId);
    }

    /**
     * Returns this so the call can be chained with showFontDialog.
     */
    public FontDialog setSelectedIndex(int selectedIndex) {
        this.mSelectedIndex = selectedIndex;
        return this;
    }


}
