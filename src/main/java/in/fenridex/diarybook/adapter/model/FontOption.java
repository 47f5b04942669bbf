package in.fenridex.diarybook.adapter.model;

/**
 * A font the editor offers: a system font family or a font file at the root of the app's assets,
 * with the gap the ruled lines need under it.
 */
public class FontOption {

    private int lineGap;
    private String path;
    private boolean asset;

    /**
     * @param lineGap passed to RichEditText / LineTextView setLineGap
     * @param path    a family name such as "serif", or an asset file name such as "formal.ttf"
     * @param asset   true when path names an asset file
     */
    public FontOption(int lineGap, String path, boolean asset) {
        this.lineGap = lineGap;
        this.path = path;
        this.asset = asset;
    }

    public int getLineGap() {
        return lineGap;
    }

    public String getPath() {
        return path;
    }

    public boolean isAsset() {
        return asset;
    }
}
