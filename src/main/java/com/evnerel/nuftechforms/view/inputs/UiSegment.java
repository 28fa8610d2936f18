/*
 * Shows a dataset as a grid of single-choice buttons and reports the chosen item's name through an
 * InputChangeManager. setData rebuilds the rows and buttons. Each button's click listener is the
 * one path that changes the selection, recolours buttons and notifies listeners, and setInputValue
 * reaches it by clicking the matching button in code. mSelection holds the chosen name and is
 * matched against button text to find the button to deselect. Button widths are set after layout
 * from the view width and the per-row count.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.model.forms.interfaces.IDataSetConsumer;
import com.evnerel.nuftechforms.model.forms.interfaces.IDataset;
import com.evnerel.nuftechforms.model.forms.interfaces.IDatasetItem;
import com.evnerel.nuftechforms.util.AndroidLogHelper;
import com.evnerel.nuftechforms.util.ColourUtil;
import com.evnerel.nuftechforms.util.DatasetIterator;
import com.evnerel.nuftechforms.view.InputValidationSettings;
import com.evnerel.nuftechforms.view.InputValidator;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

import java.util.ArrayList;
import java.util.List;

public class UiSegment extends LinearLayout implements IFormInput, IValueInput, IDataSetConsumer {

    /**
     * The change source stays LOCAL except while setInputValue clicks a button, when it briefly
     * holds the caller's source.
     */
    private InputChangeManager mInputHandler = new InputChangeManager();

    /**
     * Horizontal row containers added as children of this vertical layout; setData removes them
     * before building new ones.
     */
    private List<LinearLayout> mRows = new ArrayList<>();
    /**
     * One button per dataset item in dataset order, so an item's position is also its button's
     * index in setInputValue.
     */
    private List<Button> mButtons = new ArrayList<>();
    private Context mContext;
    /**
     * Zero or less means a single row holding every item.
     */
    private int mMaxPerLine;
    /**
     * Starts empty, and setData clears it, so setData auto-selects the first button.
     */
    private String mSelection = "";
    private int defaultSelectedColor;
    private int unselectedColor;
    private int defaultSelectedTextColor;
    private int unselectedTextColor;
    /**
     * Background of each row, which shows through the gaps left by the button margins as an
     * outline.
     */
    private int outlineColor;
    /**
     * Pixels used for row padding and button margins; each button uses twice this across its
     * width, and resizeButtons subtracts that.
     */
    private final int buttonMargin = 1;
    /**
     * Makes sure the outer margins are applied only once, on the first suitable layout.
     */
    private boolean marginSet;

    /**
     * Null until setData runs, and while it is null setInputValue does nothing.
     */
    private DatasetIterator datasetIterator;
    private InputValidator inputValidator;
    private boolean showErrors;
    private String warningMessage;

    public UiSegment(Context context) {
        this(context, (InputValidationSettings) null);
    }

    public UiSegment(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    /**
     * A null settings object from the one-argument constructor is passed straight to the
     * validator.
     */
    public UiSegment(Context context, InputValidationSettings inputValidationSettings) {
        super(context);
        mContext = context;
        initialise();
        inputValidator = new InputValidator(inputValidationSettings);
    }

    public UiSegment(Context context, AttributeSet attrs, InputValidationSettings inputValidationSettings) {
        super(context, attrs);
        mContext = context;
        initialise();
        inputValidator = new InputValidator(inputValidationSettings);
    }

    public void setMaxPerLine(int maxPerLine) {
        mMaxPerLine = maxPerLine;
    }

    /**
     * Reads the colours once; buttons made later in setData take them from these fields.
     */
    private void initialise() {
        setOrientation(LinearLayout.VERTICAL);
        defaultSelectedColor = getResources().getColor(R.color.rugged_primary);
        unselectedColor = getResources().getColor(R.color.segment_unselected_color);
        defaultSelectedTextColor = Color.WHITE;
        unselectedTextColor = getResources().getColor(R.color.rugged_secondary_text);
        outlineColor = getResources().getColor(R.color.button_outline);
    }

    /**
     * The first changed layout whose params accept margins gets fixed outer margins of 20 above
     * and 25 below. Every changed layout then works out the button widths again from the new
     * width, right - left.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(!marginSet && changed) {
            if(getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams mlp = (MarginLayoutParams) getLayoutParams();
                mlp.setMargins(0, 20, 0, 25);
                marginSet = true;
            }
        }
        super.onLayout(changed, left, top, right, bottom);
        if(changed) {
            resizeButtons(right - left);
        }
    }

    private void resizeButtons() {
        resizeButtons(getWidth());
    }

    /**
     * Each button gets (width - perRow * 2 * margin) / perRow, with the remainder dropped. For
     * example, a width of 400 with 4 per row gives (400 - 8) / 4 = 98. perRow is mMaxPerLine when
     * it is positive, and otherwise the total number of buttons.
     */
    private void resizeButtons(int width) {
        int buttonsPerRow = mButtons.size();
        if(mMaxPerLine > 0) {
            buttonsPerRow = mMaxPerLine;
        }
        final int availableWidth = width - (buttonsPerRow * (2 * buttonMargin));

        for (final Button button : mButtons) {
            final int buttonsInRow = buttonsPerRow;
            // Posting runs setWidth after the current layout pass, so sizes are not changed in the
            // middle of it.
            button.post(new Runnable() {
                @Override
                public void run() {
                    button.setWidth(availableWidth / buttonsInRow);
                }
            });
        }
    }

    @Override
    public void setManualInputEnabled(boolean enabled) {
        setEnabled(enabled);
        for(Button b : mButtons) {
            b.setEnabled(enabled);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setManualInputEnabled(!readOnly);
    }

    @Override
    public void setInputHint(String hint) {
    }

    @Override
    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }


    /**
     * Finds the item whose name matches value, ignoring case, and clicks the button at the same
     * index. The change then follows the same path as a tap, and its notification carries the
     * given source before the source goes back to LOCAL. When nothing matches or no data is set,
     * the selection stays as it is. Any exception is caught and only logged.
     */
    @Override
    public void setInputValue(String value, InputChangeSource source) {
        AndroidLogHelper.d("ui", "Setting segment value");

        try {
            if (datasetIterator != null && datasetIterator.getDataset() != null) {
                int i = 0;
                for (IDatasetItem item : datasetIterator.getDataset().getData()) {
                    if (item.getName().equalsIgnoreCase(value)) {
                        AndroidLogHelper.d("ui", "setting segment");
                        mInputHandler.setInputValueChangeSource(source);
                        // When this item is already selected the listener does nothing, so no
                        // notification is sent.
                        mButtons.get(i).performClick();

                        mInputHandler.setInputValueChangeSource(InputChangeSource.LOCAL);
                        return;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            AndroidLogHelper.d("ui", "Error setting segment value");
        }
        AndroidLogHelper.d("ui", "Segment value set");
    }

    @Override
    public String getInputValue() {
        // Empty before any data is set or when the dataset has no items.
        return mSelection;
    }


    /**
     * Clears the old rows and then fills each new row with up to maxPerRow buttons. For example, 5
     * items with mMaxPerLine 2 give rows of 2, 2 and 1.
     */
    @Override
    public void setData(IDataset dataSet) {
        datasetIterator = new DatasetIterator(dataSet);
        mSelection = "";
        for (LinearLayout row : mRows) {
            row.removeAllViews();
            removeView(row);
        }
        mRows.clear();
        mButtons.clear();

        ArrayList<IDatasetItem> items = datasetIterator.toArrayList();
        // An empty dataset leaves no rows, and returning here also stops mRows.get(0) below from
        // failing.
        if(items.isEmpty()) {
            return;
        }

        int maxPerRow = mMaxPerLine;
        if(maxPerRow <= 0) {
            maxPerRow = items.size();
        }

        int currentButtons = 0;
        for (final IDatasetItem item : items) {
            if(currentButtons == 0) {
                LinearLayout row = new LinearLayout(mContext);
                row.setPadding(buttonMargin, 0, buttonMargin, 0);
                row.setOrientation(HORIZONTAL);
                row.setBackgroundColor(outlineColor);
                row.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                addView(row);
                mRows.add(row);
            }

            // The name is both the button's text and the stored value, and it is captured final
            // for the listener.
            final String itemName = item.getName();

            Button button = new Button(mContext);
            button.setText(itemName);
            button.setBackgroundColor(unselectedColor);
            button.setTextColor(unselectedTextColor);
            button.setSingleLine(true);

            button.setHeight(40);
            button.setVisibility(VISIBLE);
            button.setMinimumWidth(buttonMargin);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(buttonMargin, 0, buttonMargin, buttonMargin * 2);
            button.setLayoutParams(params);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the button that is already selected does nothing, so repeated taps
                    // do not notify again.
                    if(!mSelection.equals(itemName)) {
                        // Has to run before mSelection is overwritten, because it finds the old
                        // button by text equal to mSelection.
                        deselectSelectedButton();
                        mSelection = itemName;
                        int buttonColour = getItemSelectionColour(item);
                        v.setBackgroundColor(buttonColour);
                        int fontColour;
                        // When the item's value is not a parseable colour, the fallback colour
                        // equals the default and the text is white. Other items get a text colour
                        // that contrasts with their own colour.
                        if (buttonColour == defaultSelectedColor) {
                            fontColour = defaultSelectedTextColor;
                        } else {
                            fontColour = getContrastingColourForText(colorIntToHex(buttonColour));
                        }
                        ((Button) v).setTextColor(fontColour);

                        mInputHandler.notifyValueChanged(mSelection);
                    }
                }
            });

            // True only for the first item, since its click sets mSelection; setData therefore
            // notifies listeners with that item's name.
            if(TextUtils.isEmpty(mSelection)) {
                button.performClick();
            }

            mRows.get(mRows.size() - 1).addView(button);
            mButtons.add(button);
            currentButtons ++;

            // start a new row once this one is full
            if(currentButtons == maxPerRow) {
                currentButtons = 0;
            }
        }
        // Top padding on the first row lets the outline show above the top buttons too.
        mRows.get(0).setPadding(buttonMargin, buttonMargin * 2, buttonMargin, 0);
        // onLayout works out the widths again whenever the view's size changes.
        resizeButtons();
    }

    /**
     * Resets the colours of each button whose text equals the current selection, and returns at
     * once when nothing is selected.
     */
    private void deselectSelectedButton() {
        if(TextUtils.isEmpty(mSelection)) {
            return;
        }

        for(Button button : mButtons) {
            if (button.getText().equals(mSelection)) {
                button.setBackgroundColor(unselectedColor);
                button.setTextColor(unselectedTextColor);
            }
        }
    }

    /**
     * Reads the item's value, after ColourUtil.stripHash, as RGB hex, with "#FF" making it fully
     * opaque. A value that Color.parseColor rejects falls back to the default selected colour.
     */
    private int getItemSelectionColour(IDatasetItem datasetItem) {
        int colour;
        try {
            colour = Color.parseColor("#FF" + ColourUtil.stripHash(datasetItem.getValue()));
        } catch (IllegalArgumentException e) {
            colour = defaultSelectedColor;
        }

        return colour;
    }

    private int getContrastingColourForText(String hex) {
        return Color.parseColor("#FF" + ColourUtil.getContrastingTextColour(hex));
    }

    /**
     * Drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
     */
    private String colorIntToHex(int colorInt) {
        return String.format("#%06X", (0xFFFFFF & colorInt));
    }

}
