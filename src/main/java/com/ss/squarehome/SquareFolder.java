/*
 * Shows a folder tile that holds an ordered list of child squares and draws either a grid of their
 * thumbnails inside one RelativeLayout or, in FORM_CUSTOM_IMAGE form, a single user-picked image.
 * update() first calls inflate() to create, place or trim the grid cells, then fills each cell
 * from a child square, expanding nested folders one level and giving blank squares no cell. When
 * more non-blank squares exist than cells, a runnable posted on the application handler flips one
 * cell every 3000 ms and swaps in the next square while the cell is collapsed. The label,
 * children, form and image path are read and written as JSON in onLoad and onSave.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.squarehome.widget.SquareBlank;
import com.ss.utils.AnimationImageView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SquareFolder extends Square {
    public static final int FORM_DEFAULT = 0;
    public static final int FORM_CUSTOM_IMAGE = 1;
    public static final int FORM_COUNT = 2;
    public static final int[] FORM_TITLES = { R.string.standard, R.string.user_image };
    /**
     * Child squares in display order; other methods replace this reference (makeFlat) or refill it
     * (copyAll, createSquareFolderForDrag).
     */
    private LinkedList<Square> squares = new LinkedList<Square>();
    private RelativeLayout root;
    private String label;
    private SquareGroup dragGroup = null;
    private boolean fromGroup = false;
    private int form = FORM_DEFAULT;
    private Animation[] outAni;
    /**
     * File path of the custom image, set by the image picker or loaded from JSON; null or empty
     * shows a placeholder.
     */
    private String extra;
    /**
     * Index into squares of the next square to swap into a flipping cell; update resets it to the
     * cell count.
     */
    private int nextShow;
    /**
     * Index of the cell flipped most recently; update sets it to the last cell, so the first flip
     * wraps to cell 0.
     */
    private int prevView = -1;
    private final static long TILE_ANI_INTERVAL = 3000;
    /**
     * Counts non-blank direct children and flips a cell only when some of them cannot fit in the
     * grid; removing pending callbacks first keeps a single chain of ticks running.
     */
    private Runnable tileAni = new Runnable() {
        @Override
        public void run() {
            Application.getHandler().removeCallbacks(tileAni);
            int count = 0;
            for (int i = 0; i < squares.size(); i++) {
                Square s = squares.get(i);
                if (s instanceof SquareBlank) continue;
                count ++;
            }
            // If the grid shows everything, no repost happens and the chain stays stopped until
            // update or onVisibilityChanged posts it again.
            if (form == FORM_DEFAULT && root.getChildCount() < count) {
                // Advances cyclically over the cells, e.g. with 8 cells and prevView 7 the next
                // flip is cell 0.
                prevView = prevView >= root.getChildCount() - 1 ? 0 : prevView + 1;
                View view = root.getChildAt(prevView);
                if (view != null) {
                    // Picks the vertical or the horizontal collapse at random.
                    view.startAnimation(outAni[U.pickRandom(outAni.length)]);
                }
                Application.getHandler().postDelayed(tileAni, TILE_ANI_INTERVAL);
            }
        }
    };

    @SuppressWarnings("deprecation")
    public SquareFolder(Context context) {
        super(context);
        root = new RelativeLayout(context);
        addView(root, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        initializeTileAnimations();
    }

    public SquareFolder(Context context, List<Square> squares) {
        this(context);
        this.squares.addAll(squares);
    }

    @Override
    protected void applyStyle() {}

    @Override
    public boolean isStyleable() { return false; }


    @Override
    public void onAttachedToParent() {
        setFocusable(true);
    }

    @Override
    public void onDetachedFromParent() {
        if (root != null) {
            for (int i = 0; i < root.getChildCount(); i++) {
                View icon = root.getChildAt(i).findViewById(R.id.icon);
                U.setBackground(icon, null);
            }
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Switching form discards the current child views and the image path because the two forms use
     * different children; update runs even when the form is unchanged.
     */
    public void setForm(int form) {
        if (this.form != form) {
            this.form = form;
            root.removeAllViews();
            extra = null;
        }
        update();
    }

    public int size() {
        return squares.size();
    }

    /**
     * Builds a folder over the same child Square objects in its own list, with the label and image
     * path copied and no drag group attached.
     */
    public static SquareFolder createFolderSharingChildren(Context context, SquareFolder sq, int form) {
        SquareFolder folder = new SquareFolder(context, sq.getSquares());
        folder.fromGroup = false;
        folder.dragGroup = null;
        folder.label = sq.getLabel();
        folder.form = form;
        folder.extra = sq.extra;

        // setSize already calls update when the size changes, so update is called here only when
        // it did not, giving exactly one refresh.
        if (!folder.setSize(sq.widthNum(), sq.heightNum())) {
            folder.update();
        }
        return folder;
    }

    /**
     * Builds a folder whose children come from the given drag group and which keeps that group for
     * label alpha and visibility changes.
     */
    public static SquareFolder createSquareFolderForDrag(Context context, SquareGroup dragGroup) {
        SquareFolder folder = new SquareFolder(context);
        folder.fromGroup = true;
        folder.dragGroup = dragGroup;
        folder.label = dragGroup.getLabel();
        dragGroup.getSquares(folder.squares);
        folder.update();
        return folder;
    }

    public boolean isFromGroup() {
        return fromGroup;
    }

    @Override
    public boolean setSize(int widthNum, int heightNum) {
        if (super.setSize(widthNum, heightNum)) {
            // Dropping all cells makes inflate rebuild and reposition the grid for the new
            // dimensions.
            root.removeAllViews();
            update();
            return true;
        } else
            return false;
    }

    /**
     * Creates the child views for the current form; in grid form each unit square holds 2 by 2
     * cells and existing cells are reused and repositioned.
     */
    private void inflate() {
        if (form == FORM_CUSTOM_IMAGE) {
            if (root.getChildCount() == 0) {
                View view = new AnimationImageView(getContext());
                root.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
        }
        else if (squares == null) {
            root.removeAllViews();
        } else {
            Context ctx = getContext();
            int count = determineChildCount();
            // Returns early when the cell count already matches, so positions are recomputed only
            // when the count changes or after removeAllViews.
            if (count == root.getChildCount()) return;
            int padding = getPadding();

            // Two icons plus four paddings span one unit square, e.g. square size 200 and padding
            // 5 give iconWidth 90 and a cell pitch of 100.
            float iconWidth = ((float) Square.getSquareSize() - padding * 4) / 2;

            Typeface typeface = T.getTypeface(getContext(), false);
            int typefaceStyle = T.getTypefaceStyle(getContext(), false);

            int i;
            for (i = 0; i < count; i++) {
                View child = root.getChildAt(i);
                if (child == null) {
                    child = View.inflate(ctx, R.layout.square_simple, null);
                    root.addView(child);

                    // scale the thumbnail icon relative to a 100dp reference size
                    float zoom = iconWidth / ctx.getResources().getDimensionPixelSize(R.dimen.dp100);
                    // The icon text and the counter text are scaled by the same factor, e.g.
                    // iconWidth 90 against a 300 px reference gives zoom 0.3.
                    TextView icon = (TextView) child.findViewById(R.id.icon);
                    ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
                    iconParams.width *= zoom;
                    iconParams.height *= zoom;
                    ((ViewGroup)icon.getParent()).updateViewLayout(icon, iconParams);
                    icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, icon.getTextSize() * zoom);
                    icon.setTypeface(typeface, typefaceStyle);

                    TextView counter = (TextView) child.findViewById(R.id.counter);
                    counter.setTextSize(TypedValue.COMPLEX_UNIT_PX, counter.getTextSize() * zoom);
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child.getLayoutParams();
                // Cells fill rows of widthNum*2; with widthNum 2 and pitch 100, cell 5 sits at x
                // 1, y 1 with both margins 100.
                int x = i % (widthNum() * 2);
                int y = i / (widthNum() * 2);
                lp.leftMargin = (int) (x * (padding + padding + iconWidth));
                lp.topMargin = (int) (y * (padding + padding + iconWidth));
                // Width is the gap between this cell's truncated edge and the next one minus two
                // paddings, so cells tile without accumulated rounding; pitch 100 gives width 90.
                lp.width = (int) ((x + 1) * (padding + padding + iconWidth)) - lp.leftMargin - 2 * padding;
                lp.height = (int) ((y + 1) * (padding + padding + iconWidth)) - lp.topMargin - 2 * padding;
                root.updateViewLayout(child, lp);
            }
            // Removing at index i repeatedly drops surplus cells from the end.
            while (i < root.getChildCount()) {
                root.removeViewAt(i);
            }
        }
    }

    @Override
    public void update() {
        inflate();
        if (form == FORM_CUSTOM_IMAGE) {
            Drawable drawable = null;
            if (extra != null && extra.length() > 0) {
                // The bitmap is sampled and cropped to the tile's measured size; a failed load
                // falls back to the placeholder.
                final int reqWidth = measureWidth();
                final int reqHeight = measureHeight();
                Bitmap bitmap = U.loadBitmapWithSampling(extra, reqWidth, reqHeight, null);
                if (bitmap != null) {
                    bitmap = U.unweightAndCrop(bitmap, reqWidth, reqHeight, true);
                    drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                }
            }
            // inflate has just created this view at index 0 in custom image form.
            AnimationImageView imageView = (AnimationImageView) root.getChildAt(0);
            if (drawable != null)
                imageView.setImageDrawable(drawable, ImageView.ScaleType.CENTER_CROP);
            else
                imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_no_image), ImageView.ScaleType.CENTER_INSIDE);
        }
        else {
            // i walks the cells while the loop walks the squares; it stops once every cell is
            // filled.
            int i = 0;
            for (Square square : squares) {
                View view = root.getChildAt(i);

                // A nested folder fills one cell per child; its inner loop leaves i one past its
                // last cell, so the i-- offsets the outer i++.
                if (square instanceof SquareFolder) {
                    for (Square child : ((SquareFolder) square).squares) {
                        view = root.getChildAt(i);

                        child.onUpdateFolderThumbnail(view);
                        T.applySquareDrawables(getContext(), view, child.getStyle());

                        i++;
                        if (i >= root.getChildCount()) break;
                    }
                    i--;
                } else if (square instanceof SquareBlank) {
                    // Together with the i++ below this leaves i unchanged, so a blank square takes
                    // no cell.
                    i--;
                } else {
                    square.onUpdateFolderThumbnail(view);
                    T.applySquareDrawables(getContext(), view, square.getStyle());
                }

                i++;
                if (i >= root.getChildCount()) break;
            }
            // Restarts the flip chain from a full interval after every refresh.
            Application.getHandler().removeCallbacks(tileAni);
            Application.getHandler().postDelayed(tileAni, TILE_ANI_INTERVAL);
            prevView = root.getChildCount() - 1;
            nextShow = root.getChildCount();
        }
    }

    /**
     * Two scale animations about the centre collapse a cell's height or its width; REVERSE with
     * one repeat makes each run collapse for 300 ms and expand back for 300 ms.
     */
    private void initializeTileAnimations() {
        outAni = new Animation[2];
        outAni[0] = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        outAni[1] = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        Animation.AnimationListener l = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {
                View view = root.getChildAt(prevView);

                // swap in the next non-blank square while the tile is collapsed
                Square square;
                // Wraps nextShow to 0 and skips blanks; tileAni starts a flip only when it counted
                // at least one non-blank square, which ends this loop.
                do {
                    nextShow = nextShow >= squares.size() ? 0 : nextShow;
                    square = squares.get(nextShow++);
                } while (square instanceof SquareBlank);

                square.onUpdateFolderThumbnail(view);
                T.applySquareDrawables(getContext(), view, square.getStyle());
            }

            @Override
            public void onAnimationEnd(Animation animation) {}
        };
        for (int i = 0; i < outAni.length; i++) {
            outAni[i].setDuration(300);
            outAni[i].setAnimationListener(l);
            outAni[i].setRepeatMode(Animation.REVERSE);
            outAni[i].setRepeatCount(1);
        }
    }


    @Override
    public void onInstalledAppsChanged() {
        // Children refresh first so the thumbnails redrawn by update reflect the new app state.
        for (Square square : squares) {
            square.onInstalledAppsChanged();
        }
        update();
    }

    @Override
    public void onIconSizeChanged() {}

    /**
     * Blank squares add nothing and a nested folder adds the size of its list; the total is capped
     * at four cells per unit square, e.g. 16 for a 2 by 2 tile.
     */
    private int determineChildCount() {
        int c = 0;
        for (Square square : squares) {
            if (square instanceof SquareFolder) c += ((SquareFolder)square).squares.size();
            else if(square instanceof SquareBlank) continue;
            else c++;
        }
        return Math.min(c, widthNum() * heightNum() * 4);
    }

    /**
     * Creates the drag group once and reuses it until onRelease clears it; each child is updated
     * when the group is created.
     */
    public SquareGroup getSquareGroupForDrag() {
        if (dragGroup == null) {
            dragGroup = new SquareGroup(this);
            dragGroup.setLabel(label);
            for (Square square : squares) {
                square.update();
            }
        }
        return dragGroup;

    }

    @Override
    public void onLoad(JSONObject json) throws Exception {
        if (json.has("label")) label = json.getString("label");
        JSONArray array = json.getJSONArray("squares");
        for (int i = 0; i < array.length(); i++) {
            Square square = Square.createSquare(getContext(), array.getJSONObject(i));
            if (square != null) squares.add(square);
        }
        if (json.has("form")) {
            form = json.getInt("form");
            if (json.has("extra"))
                extra = json.getString("extra");
        }
        update();
    }

    @Override
    public void onSave(JSONObject json) throws Exception {
        if (label != null && label.length() > 0) json.put("label", label);
        JSONArray array = new JSONArray();
        for (Square square : squares) {
            array.put(square.toJSONObject());
        }
        json.put("squares", array);
        // Form and image path are written only for non-default forms, so a default folder saves
        // just its label and children.
        if (form > FORM_DEFAULT) {
            json.put("form", form);
            if (extra != null) json.put("extra", extra);
        }
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public void onUpdateFolderThumbnail(View view) {}

    @Override
    public void onRelease() {
        super.onRelease();
        // Clearing the group makes the next getSquareGroupForDrag build a fresh one.
        dragGroup = null;
    }

    /**
     * Adds only this folder's direct children; deeper folders stay nested.
     */
    public void addSquaresTo(List<Square> squares) {
        squares.addAll(this.squares);
    }

    public void copyAll(SquareGroup group) {
        squares.clear();
        group.getSquares(squares);
        update();
    }

    /**
     * Refreshes the thumbnails only when the square was actually in the list.
     */
    public void remove(Square square) {
        if (squares.remove(square))
            update();
    }

    /**
     * Returns the folder's own list, so changes made through it are not followed by update.
     */
    protected List<Square> getSquares() {
        return squares;
    }

    /**
     * Replaces each nested folder by its direct children in place, e.g. [A, F(B, C), D] becomes
     * [A, B, C, D].
     */
    public void makeFlat() {
        LinkedList<Square> list = new LinkedList<Square>();
        for (Square square : squares) {
            if (square instanceof SquareFolder)
                ((SquareFolder)square).addSquaresTo(list);
            else
                list.add(square);
        }
        squares = list;
        update();
    }

    @Override
    public boolean hasOptions() {
        return true;
    }

    @Override
    public void onOptions(MainActivity mainActivity) {
    }

    @Override
    public boolean hasPackageInfo() {
        return false;
    }

    @Override
    public void onAppInfo() {
    }

    @Override
    public void onUninstall() {
    }

    @Override
    public void onDelete() {
        for (Square square : squares) {
            square.onDelete();
        }
    }

    /**
     * Opens this folder's contents as a Board in the activity.
     */
    @Override
    public void onClicked(MainActivity mainActivity) {
        Board board = new Board(mainActivity);
        board.initialize(mainActivity, this);
        mainActivity.openFolder(board);
    }

    @Override
    public void onVoiceCommand(MainActivity mainActivity) {
    }

    @Override
    public void onDrop(MainActivity mainActivity) {
    }

    /**
     * Removes the folder only when it has no children and has a parent; returns true when removal
     * was requested.
     */
    boolean removeItselfIfEmpty() {
        if (squares.size() == 0) {
            Board board = (Board) getParent();
            if (board != null) {
                getGroup().remove(board, this);
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void setAlpha(float alpha) {
        // Alpha is passed on to the drag group's label, when one exists, and to every child
        // square.
        super.setAlpha(alpha);
        if (dragGroup != null && dragGroup.getLabelView(null) != null)
            dragGroup.getLabelView(null).setAlpha(alpha);
        for (Square s : squares) {
            s.setAlpha(alpha);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (dragGroup != null && dragGroup.getLabelView(null) != null)
            dragGroup.getLabelView(null).setVisibility(visibility);
        for (Square s : squares) {
            s.setVisibility(visibility);
        }
    }

    /**
     * Makes the drag group's label and every child visible again and starts their fade-in,
     * clearing any pending layout animation first.
     */
    public void fadeInAll() {
        if (dragGroup != null) {
            Label l = dragGroup.getLabelView(null);
            if (l != null) {
                l.setVisibility(View.VISIBLE);
                l.clearLayoutAnimation();
                l.fadeIn();
            }
        }
        for (Square s : squares) {
            s.setVisibility(View.VISIBLE);
            s.clearLayoutAnimation();
            s.fadeIn();
        }
    }

    @Override
    protected void applyColor(int textColor, int subTextColor) {}

    @Override
    public void onSquareSizeChanged() {
        super.onSquareSizeChanged();
        root.removeAllViews();
        update();
        for (Square s : squares) {
            s.onSquareSizeChanged();
        }
    }

    /**
     * Compares intents by their URI strings against direct SquareForm children; an exception for
     * one child counts as no match for it.
     */
    public boolean isSquareExist(Intent intent) {
        boolean result = false;
        for (Square s : squares) {
            if (s instanceof SquareForm) {
                try {
                    if (((SquareForm) s).getIntent().toUri(0).equals(intent.toUri(0))) {
                        result = true;
                        break;
                    }
                } catch (Exception e) {}
            }
        }
        return result;
    }
    
    /**
     * The string resource id serves as the request code; cancelling clears the image path, and
     * both outcomes save and refresh the tile.
     */
    public void onSelectCustomImage(final MainActivity mainActivity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        mainActivity.startActivityForResult(intent, R.string.pick_image, new MainActivity.OnActivityResult() {
            @Override
            public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode == R.string.pick_image) {
                    if (resultCode == Activity.RESULT_OK) {
                        extra = U.getPathFromPickImageResult(getContext(), data);
                    } else
                        extra = null;
                    mainActivity.postSave();
                    update();
                }
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean visible, boolean behind) {
        super.onVisibilityChanged(visible, behind);
        // Any pending tick is cancelled first so a new post never runs beside an old one.
        Application.getHandler().removeCallbacks(tileAni);
        if (!visible) {
            for (int i = 0; i < root.getChildCount(); i++) {
                root.getChildAt(i).clearAnimation();
            }
        }
        if (visible && !behind) {
            // The first flip after becoming visible waits a random delay between 0 and 3000 ms
            // instead of the fixed interval.
            Application.getHandler().postDelayed(tileAni, (long)(TILE_ANI_INTERVAL * Math.random()));
        }
    }

    /**
     * Returns the first direct SquareForm child whose title, with symbols removed, equals the
     * query ignoring case, or null; nested folders are not searched.
     */
    public Square findSquareBySpokenLabel(String query) {
        Square result = null;
        for (int i = 0; i < squares.size(); i++) {
            Square square = squares.get(i);
            if (square instanceof SquareForm) {
                String label = VoiceCommand.clearSymbols(((SquareForm) square).getTitle());
                if (label.equalsIgnoreCase(query)) {
                    result = square;
                    break;
                }
            }
        }
        return result;
    }
}
