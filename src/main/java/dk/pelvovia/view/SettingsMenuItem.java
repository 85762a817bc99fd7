/*
 * Menu row that shows a settings label beside the title. The label starts with text from an XML
 * attribute and can be replaced in code, and the tooltip is kept equal to it.
 */
package dk.pelvovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;

public class SettingsMenuItem extends BaseMenuItem {
	// Reuse the first attribute of EditableTextMenuItem as the label
	private final static int[] styleable_SettingsMenuItem
		= new int[]{R.styleable.EditableTextMenuItem[0]};

    protected TextView	_label;

    public SettingsMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public SettingsMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SettingsMenuItem(Context context) {
        super(context);
        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Now find all the elements
        _label = (TextView) findViewById(R.id.menuitem_label);

        // Obtain the label
        TypedArray a = context.obtainStyledAttributes(attrs
                , styleable_SettingsMenuItem, defStyle, 0);
        // Index 0 is the only entry in styleable_SettingsMenuItem. getString returns null when the
        // attribute is absent, for example when attrs is null.
        _label.setText( a.getString(0) );
        a.recycle();
    }

    public void setText(String text) {
        _label.setText(text);
        setTooltip(text);
    }

    public void setText(int text) {
        _label.setText(text);
        // The TextView resolves the resource id first, so the tooltip receives the string rather
        // than the number.
        setTooltip(_label.getText().toString());
    }

    public String getText() {
        return _label.getText().toString();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // The size is applied to the label as well, so the title and the label stay the same size.
        _label.setTextSize(unit, size);
    }

	@Override
	protected int getLayoutResource() { return R.layout.view_settings_menu_item; }

	@Override
	protected CharSequence contentDescription() {
		return _title.getText() + " " + _label.getText();
	}
}
