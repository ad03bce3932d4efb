/*
 * A toggle button that shows a date as dd.MM.yyyy and, when pressed, opens a calendar popup shared
 * by every instance of the class. While the popup is open, the button listens to the popup's
 * calendar panel. An updateCalendar event from the panel copies the picked date into the button,
 * hides the popup and fires the change again with the previous and new values. Ctrl key
 * combinations shift the date by a day or a month, set today or clear it without opening the
 * popup. The date replaced last is kept so that undoCalendar can bring it back.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.stream.Stream;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGUAction;
import ru.seltevo.common.client.LookAndFeelUtils;
import ru.seltevo.common.function.Async;

public class BGCalendarButton extends javax.swing.JToggleButton implements PropertyChangeListener, PopupMenuListener
{
	/**
	 * Copy of the date held before the latest setLocalDate or setCalendar call. It is reported as
	 * the old value of updateCalendar and restored by undoCalendar.
	 */
	private Calendar oldDateCalendar;

	private int columns = 0;
	private int columnWidth = 0;
	/**
	 * Date shown by the button, or null when it is empty. setOnlyCalendar stores a clone here, so
	 * a Calendar passed in by a caller is not kept by reference.
	 */
	private Calendar calendar = null;

	private DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * One popup serves all buttons and is completed later by the static block. A button registers
	 * itself as listener when it opens the popup and unregisters when the popup hides, so panel
	 * events go to the button that opened it.
	 */
	private static Async<Popup> popup = Async.uncompleted();

	public BGCalendarButton()
	{
		try
		{
			// With the margin set, seven columns fix the width that getPreferredSize computes.
			setMargin( new Insets(2, 5, 2, 5) );
			setColumns(7);

			jbInit();

			setFocusPainted(true);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	static
	{
		// the shared popup is created later on the event dispatch thread
		SwingUtilities.invokeLater( () -> {
			Popup cp = null;
			try
			{
				cp = new Popup();
			}
			catch( Throwable e )
			{
				e.printStackTrace();
			}
			final Popup popup = cp;
			BGCalendarButton.popup.complete(popup);

			UIManager.addPropertyChangeListener( new PropertyChangeListener()
			{
				@Override
				public void propertyChange( PropertyChangeEvent evt )
				{
					// Keeps the shared popup in step with look-and-feel switches, since it belongs
					// to no single button's component tree.
					if( "lookAndFeel".equals( evt.getPropertyName() ) )
					{
						SwingUtilities.updateComponentTreeUI( popup );
					}
				}
			} );
		} );

	}

	public void jbInit()
	{
		setActionCommand( "popup" );
		// Any click opens the popup; the toggle's selected state is reset in
		// popupMenuWillBecomeInvisible.
		addActionListener( actionEvent -> setPopupVisible( true ) );

		ActionMap actionMap = getActionMap();
		// Each registered key is sent to actionListener under its resource key string, which the
		// input map below binds to Ctrl with an arrow key, Insert or Delete.
		putActionMap( Keys.NOW, actionMap );
		putActionMap( Keys.CLEAR, actionMap );

		putActionMap( Keys.DATE_NEXT, actionMap );
		putActionMap( Keys.DATE_PREV, actionMap );

		putActionMap( Keys.MONTH_NEXT, actionMap );
		putActionMap( Keys.MONTH_PREV, actionMap );

		InputMap inputMap = getInputMap( WHEN_FOCUSED );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK ), Keys.DATE_NEXT.getKey() );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK ), Keys.DATE_PREV.getKey() );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK ), Keys.MONTH_NEXT.getKey() );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK ), Keys.MONTH_PREV.getKey() );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, InputEvent.CTRL_DOWN_MASK ), Keys.NOW.getKey() );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK ), Keys.CLEAR.getKey() );
	}

	private final ActionListener actionListener = new ActionListener()
	{
		@Override
		public void actionPerformed( ActionEvent actionEvent )
		{
			// The date starts as today, so NOW, and a shift made while no date is set, both yield
			// the current day. A shift adds the key's signed amount; for example, MONTH_NEXT on
			// day 31 of a month followed by a 30-day month gives day 30, because plusMonths clamps
			// to the month's end.
			Keys key = Keys.getKeys( actionEvent.getActionCommand() );
			LocalDate localDate = LocalDate.now();
			switch (key)
			{
				case DATE_PREV:
				case DATE_NEXT:
					if( calendar != null )
					{
						localDate = TimeUtils.convertDateToLocalDate( calendar.getTime() );
						localDate = localDate.plusDays( key.getAmount() );
					}
					break;
				case MONTH_PREV:
				case MONTH_NEXT:
					if( calendar != null )
					{
						localDate = TimeUtils.convertDateToLocalDate( calendar.getTime() );
						localDate = localDate.plusMonths( key.getAmount() );
					}
					break;
				case YEAR_PREV:
				case YEAR_NEXT:
					if( calendar != null )
					{
						localDate = TimeUtils.convertDateToLocalDate( calendar.getTime() );
						localDate = localDate.plusYears( key.getAmount() );
					}
					break;
				case CLEAR:
					// CLEAR empties the button, leaving the shown text blank.
					localDate = null;
					break;
				default:
					break;
			}
			setLocalDate( localDate );

			repaint();
		}
	};
	private void putActionMap( Keys keys, ActionMap actionMap )
	{
		actionMap.put( keys.getKey(), new BGUAction( keys.getKey(), null )
		{
			@Override
			public void actionPerformed( ActionEvent actionEvent )
			{
				actionListener.actionPerformed( actionEvent );
			}
		} );
	}

	@Override
	public void propertyChange( PropertyChangeEvent e )
	{
		String propertyName = e.getPropertyName();

		if( "updateCalendar".equals( propertyName ) )
		{
			// Hides the popup first, then clones the panel's calendar so the button's value stays
			// separate from later picks in the shared panel.
			setPopupVisible(false);

			Calendar newCalendar = null;
			if( popup.get().getCalendar() != null )
				newCalendar = (Calendar)popup.get().getCalendar().clone();
			setLocalDate( TimeUtils.convertDateToLocalDate( newCalendar != null ? newCalendar.getTime() : null ) );
			firePropertyChange( "popupVisible", true, false );
			// setLocalDate has just snapshotted the previous date into oldDateCalendar, so
			// listeners receive the date from before this pick.
			firePropertyChange( "updateCalendar", oldDateCalendar, newCalendar );
		}
	}

	@Override
	public void popupMenuWillBecomeVisible( PopupMenuEvent e )
	{}

	@Override
	public void popupMenuCanceled( PopupMenuEvent e )
	{}

	@Override
	public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
	{
		// Resets the toggle and detaches this button, so only the next button that opens the
		// shared popup hears its events.
		getModel().setSelected( false );
		getModel().setPressed( false );
		popup.get().calendarPanel.removePropertyChangeListener( BGCalendarButton.this );
		popup.get().removePopupMenuListener( BGCalendarButton.this );
	}

	/**
	 * Returns how many columns to use, for sizing purposes. Defaults to 0.
	 */
	public int getColumns()
	{
		return columns;
	}

	/**
	 * Sets how many columns to use for calculating the preferred size. This
	 * is a hint to the UI for sizing purposes.
	 */
	public void setColumns( int columns )
	{
		int oldVal = this.columns;

		if( columns != oldVal )
		{
			this.columns = columns;
			invalidate();
		}
	}
	/**
	 * Returns the number of pixels per column. This is a convenience method that uses the font metrics from the font of the component to calculate the columnWidth. This is used in calculations to determine the preferred size.
	 * @return the column width, computed from the width of 'm' on first use
	 */
	protected int getColumnWidth()
	{
		// Measured once and then cached; zero means it has not been measured yet.
		if( columnWidth == 0 )
		{
			FontMetrics metrics = getFontMetrics(getFont());
			columnWidth = metrics.charWidth( 'm' );
		}
		return columnWidth;
	}

	/**
	 * Returns the preferred dimensions for this component.
	 *
	 * @return  a <code>Dimension</code> object containing the preferred dimensions required
	 *             for this component to result in a pleasing display.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();

		if( columns != 0 )
		{
			Insets insets = getInsets();
			// Width ignores the text. With 7 columns, an 'm' 8 pixels wide and insets of 5 on each
			// side, it is 7*8+5+5 = 66 pixels.
			size.width = columns * getColumnWidth() + insets.left + insets.right;
		}

		// Height comes from the look-and-feel button height, whatever the font.
		size.height = LookAndFeelUtils.BUTTON_HEIGHT.get();

		return size;
	}
	/**
	 * Returns the minimum dimensions for this component.
	 *
	 * @return  a <code>Dimension</code> object containing the minimum dimensions required
	 *             for this component to result in a pleasing display.
	 */
	@Override
	public Dimension getMinimumSize()
	{
		// Minimum equals preferred, so layouts that honour minimum sizes keep the full column
		// width.
		return getPreferredSize();
	}

	public void setPopupVisible( boolean visible )
	{
		if( visible )
		{
			// With no date set, the popup opens on the current day. The panel is reset only when
			// its day differs, otherwise setCalendar is skipped.
			Calendar c = calendar != null ? calendar : new GregorianCalendar();
			if( (popup.get().getCalendar() == null) || !dateEqual( c, popup.get().getCalendar())  )
			{
				popup.get().setCalendar( c );
			}

			popup.get().calendarPanel.addPropertyChangeListener( BGCalendarButton.this );
			popup.get().addPopupMenuListener( BGCalendarButton.this );

			// Opens one pixel below the button's bottom edge, then moves keyboard focus into the
			// date field's second child component.
			popup.get().show( this, 0, this.getHeight() + 1 );

			Component comp = popup.get().calendarPanel.getDateField().getComponent( 1 );
			if( comp != null )
			{
				KeyboardFocusManager.getCurrentKeyboardFocusManager().downFocusCycle();
				comp.requestFocus();
			}
		}
		else
		{
			popup.get().setVisible( false );
		}
	}

	public void setLocalDate( LocalDate localDate )
	{
		// Snapshots the current date before replacing it; the new value is the start of the given
		// day.
		oldDateCalendar = calendar == null ? null : (Calendar)calendar.clone();
		setOnlyCalendar( localDate != null ? TimeUtils.convertLocalDateTimeToCalendar( localDate.atStartOfDay() ) : null );
	}

	@Deprecated
	public void setCalendar( Calendar calendar )
	{

		// Snapshots the current date the same way as setLocalDate.
		oldDateCalendar = this.calendar == null ? null : (Calendar)this.calendar.clone();

		setOnlyCalendar( calendar );

		// Runs TimeUtils.clear_HOUR_MIN_MIL_SEC on the stored clone, not on the caller's object.
		clearTime();
	}

	private void clearTime()
	{
		if( calendar != null )
			TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
	}

	@Override
	public void setText( String text )
	{
		// Text set from outside is parsed into a calendar and stored as a date, not shown as
		// given.
		setCalendar( TimeUtils.convertStringToCalendar( text ) );
	}
	private void  setOnlyCalendar( Calendar calendar )
	{
		this.calendar = calendar != null ? (Calendar)calendar.clone() : null;
		if( this.calendar != null )
			super.setText( df.format( calendar.getTime() ) );
		else
			super.setText( "" );
	}

	public void undoCalendar()
	{
		// Restores the snapshot without touching oldDateCalendar, so calling it again gives the
		// same result.
		setOnlyCalendar( oldDateCalendar );
	}

	public void clearOldCalendar()
	{
		oldDateCalendar = null;
	}

	public Calendar getCalendar()
	{
		return calendar;
	}

	public LocalDate getLocalDate()
	{
		return calendar == null ? null : TimeUtils.convertDateToLocalDate( calendar.getTime() );
	}

	@Override
	public String getText()
	{
		// Returns a single space, not an empty string, when no date is set, while the text shown
		// on the button is empty.
		return calendar != null ? df.format( calendar.getTime() ) : " ";
	}

	private static boolean dateEqual( Calendar date1, Calendar date2 )
	{
		// Compares only the calendar day, so two calendars on the same day with different times
		// count as equal.
		return ( date1.get( Calendar.DAY_OF_YEAR ) == date2.get( Calendar.DAY_OF_YEAR ) ) &&
		( date1.get( Calendar.YEAR ) == date2.get( Calendar.YEAR ) ) &&
		( date1.get( Calendar.ERA ) == date2.get( Calendar.ERA ) );
	}

	/**
	 * Holds the one CalendarPanel; its calendar accessors delegate to that panel.
	 */
	private static class Popup extends JPopupMenu
	{
		private CalendarPanel calendarPanel = new CalendarPanel();

		public Popup()
		{
			super();
			try
			{
				calendarPanel.setVisibleLabelDate( false );
				calendarPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
				add( "Center", calendarPanel);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		public Calendar getCalendar()
		{
			return calendarPanel.getCalendar();
		}

		public void setCalendar( Calendar calendar )
		{
			calendarPanel.setCalendar( calendar );
		}
	}

	/**
	 * Each constant pairs an action-map key with the signed step that actionListener applies. NOW
	 * and CLEAR carry 0 because they do not shift the date.
	 */
	enum Keys
	{
		CLEAR("common.calendarButton.clear", 0),
		NOW( "common.calendarButton.now", 0),
		YEAR_PREV("common.calendarButton.year.prev", -1),
		YEAR_NEXT("common.calendarButton.year.next", 1),
		MONTH_PREV("common.calendarButton.month.prev", -1),
		MONTH_NEXT("common.calendarButton.month.next", 1),
		DATE_PREV("common.calendarButton.date.prev", -1),
		DATE_NEXT("common.calendarButton.date.next", 1);

		private String key = "";
		private int amount;
		private Keys( String key, int amount)
		{
			this.key = key;
			this.amount = amount;
		}

		public String getKey()
		{
			return key;
		}

		public int getAmount()
		{
			return amount;
		}
		public static Keys getKeys( String key )
		{
			// Linear search by key string; returns null when no constant matches.
			return Stream.of( Keys.values() ).filter( candidate -> candidate.getKey().equals( key ) ).findFirst().orElse( null );
		}
	}
}
