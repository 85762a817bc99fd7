/*
 * Shows a comment text box, prefilled with the comment given to newInstance, and optionally a
 * five-star rating bar. onSaveOrRestoreInstanceState carries the comment and the stars flag across
 * recreation. onPause copies the typed text back into the comment, so getGUIElements refills it
 * when the view is rebuilt. The done button calls finish.
 */
package dk.zalbenex.taxi.mainmenu;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyInput;
import dk.zalbenex.taxi.common.CommonFragment;

public class CommentFragment extends CommonFragment 
{

	private EditText _text;
	private String _comment;
	private RatingBar _stars_view;
	private boolean _stars;

	public static CommentFragment newInstance( String comment, boolean stars )
	{
		CommentFragment fragment = new CommentFragment();
		fragment._comment = comment;
		fragment._stars = stars;
		return fragment;
	}

	@Override
	public void onSaveOrRestoreInstanceState( MyBundle savedInstanceState )
	{
		_comment = savedInstanceState.val( _comment );
		_stars = savedInstanceState.val( _stars );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
		final View view = inflater.inflate( R.layout.comment, container, false );
		getGUIElements( view );
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		_comment = getComment();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// onStart runs after onCreateView, so _text is already set when the keyboard is shown for
		// it.
		MyInput.showKeyboard( _text );
	}

	public String getComment()
	{
		return _text.getText().toString();
	}

	public int getStars()
	{
		// Returns -1 when stars are off; otherwise the rating truncated to an int, so 3.5 gives 3.
		return _stars ? (int)_stars_view.getRating() : -1;
	}

	private void getGUIElements( View view )
	{
		_text = (EditText)view.findViewById( R.id.comment_text );
		_text.setText( _comment );


		_stars_view = (RatingBar) view.findViewById( R.id.comment_ratingBar );

		_stars_view.setNumStars( 5 );


		// Without stars, the rating bar is removed from the layout, and the text gets a hint and
		// is centred instead.
		if ( !_stars )
		{
			_stars_view.setVisibility( View.GONE );
			_text.setHint( getString( R.string.comment_hint ) );
			_text.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
		}

		// setFilters replaces any filters set in the layout, so this 280-character cap is the only
		// one.
		int maxLength = 280;
		InputFilter[] filter = new InputFilter[1];
		filter[0] = new InputFilter.LengthFilter( maxLength );
		_text.setFilters( filter );

		Button save = (Button) view.findViewById( R.id.comment_done_button );
		save.setOnClickListener
		(
				new View.OnClickListener() 
				{
					@Override
					public void onClick( View v )
					{
						CommentFragment.this.finish();
					}
				}
				);
	}
}
