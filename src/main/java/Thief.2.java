import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas
{
	public static final int real_screen_x = 176;
	public static final int real_screen_y = 208;

	public static final int gamestate_robbing = 1;
	public static final int gamestate_invmenu = 2;
	public static final int gamestate_equmenu = 3;
	public static final int gamestate_plrmenu = 4;
	public static final int gamestate_infmenu = 5;
	public static final int gamestate_scrmenu = 8;

	public static final int flag_autorun = (1 << 7);

	public static final int flags_sys = 0;
	public static final int flags_gem_page_start = 5;
	public static final int flags_lockpick_page_start = 6;
	public static final int flags_gstate = 11;

	static final int flag_evaluate = 0x80;
	static final int flag_done = 1, flag_once = 2;

	static final int cam_x = 9;
	static final int cam_y = 10;
	static final int cam_size_x = 11;
	static final int cam_size_y = 12;
	static final int focus_target = 26;

	// Layout of the active cutscene sprite record
	static final int DS_ENABLE = 0;
	static final int DS_STATUS = 2;
	static final int DS_NODE_X = 3;
	static final int DS_NODE_Y = 4;
	static final int DS_IDX = 6;

	static Random random = new Random();

	static ThiefMIDlet midlet;

	static int[] cameraState = new int[ 29 ];

	static boolean paused;
	static boolean hintShown;
	static boolean timer_ticked;
	static boolean s1OnTime;
	static boolean dirty;
	static boolean actionHeld;
	static boolean dirty2;
	static boolean jumpHeld;
	static boolean altHeld;

	static MenuItem[] menuItems;

	static Image[] imgsTiles0;
	static Image[][] Images2;

	static int[] tile_t0;
	static byte[] tile_floors;
	static int tile_width = 16;

	static int[] flags;
	static int[] actors;
	static int[][] animFrames;
	static int[] sprites;
	static int[] skillFlags;
	static int[][] actor_profile_flags;
	static byte[] actor_id;
	static byte[] alt_code;
	static byte[] code;
	static int[] activeSprite;

	static int[] evalStack = new int[ 16 ];
	static int[] eval_scratch = new int[ 16 ];

	static int[] stats;

	static int cameraFocus;
	static int cash;
	static int c_fp;
	static byte[] script;

	/**
	 * Camera positions and actor coordinates are in 1/256 tile units, so >>8 gives a tile column
	 * or row. Both branches clamp the target to the room bounded by the marker tile: floor byte
	 * 0xF with top byte 0xFB in tile_t0. The walks rely on such a tile existing in each direction,
	 * or they run off the arrays.
	 */
	public void updateCamera()
	{
		if ( cameraFocus != 0 )
		{
			int request_x = actors[ cameraFocus + 1 ];
			int request_y = actors[ cameraFocus + 2 ];

			// With tile_width 16 this is 1408, the offset that places the focus within the view.
			int cx = request_x - 22528 / tile_width;
			int cy = request_y - ( ( 128 + tile_width ) << 7 ) / tile_width;

			int tile = ( request_x >> 8 ) + ( request_y >> 8 ) * cameraState[ cam_size_x ];
			int innerTile = tile;
			// Find left...
			while ( ( tile_floors[ innerTile ] & 0xFF ) != 0xF
					|| ( ( tile_t0[ innerTile ] >> 24 ) & 0xFF ) != 0xFB )
			{
				innerTile--;
			}
			int delta_tiles = tile - innerTile;
			int proper = ( request_x & 0xFFFFFF00 ) - ( ( delta_tiles * tile_width ) << 3 );
			if ( cx < proper )
			{
				cx = proper;
			}
			// Find right...
			innerTile = tile;
			while ( ( tile_floors[ innerTile ] & 0xFF ) != 0xF
					|| ( ( tile_t0[ innerTile ] >> 24 ) & 0xFF ) != 0xFB )
			{
				innerTile++;
			}
			delta_tiles = innerTile - tile;
			proper = ( request_x & 0xFFFFFF00 ) + ( ( delta_tiles * tile_width ) << 4 )
					- ( ( real_screen_x - tile_width ) << 4 );
			if ( cx > proper )
			{
				cx = proper;
			}
			// Find up...
			innerTile = tile;
			delta_tiles = 0;
			while ( ( tile_floors[ innerTile ] & 0xFF ) != 0xF
					|| ( ( tile_t0[ innerTile ] >> 24 ) & 0xFF ) != 0xFB )
			{
				innerTile -= cameraState[ cam_size_x ];
				delta_tiles++;
			}
			proper = ( request_y & 0xFFFFFF00 ) - ( ( delta_tiles * tile_width ) << 4 );
			if ( cy < proper )
			{
				cy = proper;
			}
			// Find down...
			innerTile = tile;
			delta_tiles = 0;
			while ( ( tile_floors[ innerTile ] & 0xFF ) != 0xF
					|| ( ( tile_t0[ innerTile ] >> 24 ) & 0xFF ) != 0xFB )
			{
				innerTile += cameraState[ cam_size_x ];
				delta_tiles++;
			}
			proper = ( request_y & 0xFFFFFF00 ) + ( ( delta_tiles * tile_width ) << 4 )
					- ( ( 128 - tile_width ) << 4 );
			if ( cy > proper )
			{
				cy = proper;
			}
			// Clamp to the map edge. The largest Y is rows*256 - 2064 and the largest X is
			// columns*256 - 2832 at width 16.
			int maxCY = ( cameraState[ cam_size_y ] << 8 ) - 33024 / tile_width;
			if ( cy > maxCY )
			{
				cy = maxCY;
			}
			if ( cy < 0 )
			{
				cy = 0;
			}
			int maxCX = ( cameraState[ cam_size_x ] << 8 ) - 45312 / tile_width;
			if ( cx > maxCX )
			{
				cx = maxCX;
			}
			if ( cx < 0 )
			{
				cx = 0;
			}
			// -10000 marks "no position yet": snap directly instead of easing.
			if ( cameraState[ cam_x ] == -10000 )
			{
				cameraState[ cam_x ] = cx;
				cameraState[ cam_y ] = cy;
			}
			else
			{
				// Eases halfway toward the target each call.
				cameraState[ cam_x ] = ( cx + cameraState[ cam_x ] ) >> 1;
				cameraState[ cam_y ] = ( cy + cameraState[ cam_y ] ) >> 1;
			}
		}
		else
		{
			int x = actors[ 0 ];
			int request_x = actors[ 1 ];
			int request_y = actors[ 2 ];
			int fx = actors[ 4 ];
			boolean special_fast = false;
			int scr_delta_x = 22528 / tile_width;

			// Bit 0x200000 of the player state points the camera at the focus_target sprite
			// instead, lowered by half a tile. Model 0xFF means none.
			if ( ( x & 0x200000 ) != 0 )
			{
				int model = ( sprites[ ( cameraState[ focus_target ] & 0xFFFF ) + 3 ] & 0xFF );
				if ( model != 0xFF )
				{
					request_x = sprites[ model * 9 + 1 ];
					request_y = sprites[ model * 9 + 2 ] + ( ( tile_width << 3 ) );
				}
			}
			// A running cutscene sprite takes priority: first its status target, then its node
			// position, otherwise the player.
			if ( activeSprite != null )
			{
				if ( activeSprite[ DS_STATUS ] != -1 )
				{
					int t = ( activeSprite[ DS_STATUS ] >> 8 ) & 0xFF;
					int anim = ( activeSprite[ DS_STATUS ] ) & 0xFF;
					int[] data;
					int offset;
					if ( t == 0x5 )
					{
						data = animFrames[ anim ];
						offset = 0;
					}
					else
					{
						data = actor_profile_flags[ t ];
						offset = anim * actor_id[ t ];
					}
					request_x = data[ offset + 1 ];
					request_y = data[ offset + 2 ];
				}
				else if ( activeSprite[ DS_NODE_X ] != -1 )
				{
					request_x = activeSprite[ DS_NODE_X ];
					request_y = activeSprite[ DS_NODE_Y ];
				}
				if ( ( activeSprite[ DS_ENABLE ] & 0x2000000 ) != 0 )
				{
					special_fast = true;
				}
			}
			int preferred_x = request_x - scr_delta_x;
			int preferred_y = request_y - ( ( 128 + tile_width ) << 7 ) / tile_width;

			if ( activeSprite == null )
			{
				// Bit 0x800 follows the stored X in cameraState[14], and the room X clamps below
				// are skipped for it.
				if ( ( x & 0x800 ) != 0 )
				{
					preferred_x = cameraState[ 14 ] - scr_delta_x;
				}
				else
				{
					preferred_x = request_x - scr_delta_x;
				}
				if ( ( flags[ 0 ] & 0x80 ) == 0 )
				{
					// Preference shift...
					int xv = ( fx & 0xFF );
					if ( ( xv == 0xF ) || xv == 0x10 || xv == 0x11 || ( x & 0x4000 ) != 0 )
					{
						// Leads the view toward the facing direction, given by bit 0x100, for
						// motion states 0xF to 0x11 or bit 0x4000.
						preferred_x += ( fx & 0x100 ) == 0x100 ? -( scr_delta_x - ( tile_width << 4 ) )
								: scr_delta_x - ( tile_width << 4 );
					}
				}
				if ( ( actors[ 0 ] & 0x1B000 ) != 0 )
				{
					if ( ( ( actors[ 4 ] & 0x100 ) == 0x100 && cameraState[ 14 ] < actors[ 1 ] - scr_delta_x )
							|| ( ( actors[ 4 ] & 0x100 ) != 0x100 && cameraState[ 14 ] > actors[ 1 ] + scr_delta_x ) )
					{
						preferred_x = cameraState[ 14 ] - scr_delta_x;
					}
				}
			}

			int request_tile = ( request_x >> 8 ) + ( request_y >> 8 ) * cameraState[ cam_size_x ];
			int proposed_tile = request_tile;
			// Floor codes 64 and 65 at or above the target turn flags[0] bit 0x400 on and off.
			// While it is set, the camera eases in 1/8 steps.
			if ( tile_floors[ proposed_tile ] == 64
					|| tile_floors[ proposed_tile - cameraState[ cam_size_x ] ] == 64 )
			{
				flags[ 0 ] |= 0x400;
			}
			else if ( tile_floors[ proposed_tile ] == 65
					|| tile_floors[ proposed_tile - cameraState[ cam_size_x ] ] == 65 )
			{
				flags[ 0 ] &= 0xFFFFFBFF;
			}
			if ( ( flags[ 0 ] & 0x400 ) != 0 )
			{
				special_fast = true;
			}
			// Bit 0x80 of flags[0] turns off room clamping and applies a wider, double-width
			// look-ahead instead.
			if ( ( flags[ 0 ] & 0x80 ) == 0 )
			{
				if ( ( x & 0x800 ) == 0 )
				{
					while ( ( tile_floors[ proposed_tile ] & 0xFF ) != 0xF
							|| ( ( tile_t0[ proposed_tile ] >> 24 ) & 0xFF ) != 0xFB )
						proposed_tile--;
					int delta_tiles = request_tile - proposed_tile;
					int proper = ( request_x & 0xFFFFFF00 ) - ( ( delta_tiles * 16 ) << 4 )
							+ ( ( 32 ) );
					if ( preferred_x < proper )
					{
						preferred_x = proper;
					}
					proposed_tile = request_tile;
					while ( ( tile_floors[ proposed_tile ] & 0xFF ) != 0xF
							|| ( ( tile_t0[ proposed_tile ] >> 24 ) & 0xFF ) != 0xFB )
						proposed_tile++;
					delta_tiles = proposed_tile - request_tile;
					proper = ( request_x & 0xFFFFFF00 ) + ( ( delta_tiles * 16 ) << 4 )
							- ( ( real_screen_x - tile_width + 1 ) << 8 ) / tile_width;
					if ( preferred_x > proper )
					{
						preferred_x = proper;
					}
				}
				proposed_tile = request_tile;
				int delta_tiles = 0;
				while ( ( tile_floors[ proposed_tile ] & 0xFF ) != 0xF
						|| ( ( tile_t0[ proposed_tile ] >> 24 ) & 0xFF ) != 0xFB )
				{
					proposed_tile -= cameraState[ cam_size_x ];
					delta_tiles++;
				}
				int proper = ( request_y & 0xFFFFFF00 ) - ( ( delta_tiles * 16 ) << 4 );
				if ( preferred_y < proper )
				{
					preferred_y = proper;
				}

				proposed_tile = request_tile;
				delta_tiles = 0;
				while ( ( tile_floors[ proposed_tile ] & 0xFF ) != 0xF
						|| ( ( tile_t0[ proposed_tile ] >> 24 ) & 0xFF ) != 0xFB )
				{
					proposed_tile += cameraState[ cam_size_x ];
					delta_tiles++;
				}
				proper = ( request_y & 0xFFFFFF00 ) + ( ( delta_tiles * 16 ) << 4 )
						- ( ( ( 128 / tile_width ) - 1 ) << 8 );
				if ( preferred_y > proper )
				{
					preferred_y = proper;
				}
			}
			else
			{
				preferred_x += ( fx & 0x100 ) == 0x100 ? -( scr_delta_x - ( tile_width << 5 ) )
						: scr_delta_x - ( tile_width << 5 );
			}
			int maxPrefY = ( cameraState[ cam_size_y ] << 8 ) - 33024 / tile_width;
			if ( preferred_y > maxPrefY )
			{
				preferred_y = maxPrefY;
			}
			if ( preferred_y < 0 )
			{
				preferred_y = 0;
			}
			if ( ( x & 0x800 ) == 0 )
			{
				int maxX = ( cameraState[ cam_size_x ] << 8 ) - 45312 / tile_width;
				if ( preferred_x > maxX )
				{
					preferred_x = maxX;
				}
				if ( preferred_x < 0 )
				{
					preferred_x = 0;
				}
			}
			if ( cameraState[ cam_x ] == -10000 )
			{
				cameraState[ cam_x ] = preferred_x;
				cameraState[ cam_y ] = preferred_y;
			}
			else
			{
				if ( !special_fast )
				{
					cameraState[ cam_x ] = ( preferred_x + cameraState[ cam_x ] ) >> 1;
					cameraState[ cam_y ] = ( preferred_y + cameraState[ cam_y ] ) >> 1;
				}
				else
				{
					// Moves 1/8 of the remaining distance per call. Because of the >>3, gaps under
					// 8 units in the positive direction never close, while negative gaps close to
					// within one unit.
					cameraState[ cam_x ] = cameraState[ cam_x ]
							+ ( ( preferred_x - cameraState[ cam_x ] ) >> 3 );
					cameraState[ cam_y ] = cameraState[ cam_y ]
							+ ( ( preferred_y - cameraState[ cam_y ] ) >> 3 );
				}
			}
		}
	}

	/**
	 * Takes the bytes of string stringKey from the shared table, between offsets [key] and
	 * [key+1]. With optional given, the placeholder is substituted first.
	 */
	MenuItem createMenuItem( int stringKey, byte[] optional, int seq, int maxCharPerRow,
			int length )
	{
		MenuItem k = new MenuItem( midlet );
		byte[] sub;
		if ( optional != null )
		{
			sub = midlet
					.substitutePlaceholder( ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[ stringKey ],
							ThiefMIDlet.stringOffsets[ stringKey + 1 ], optional );
		}
		else
		{
			sub = new byte[ ThiefMIDlet.stringOffsets[ stringKey + 1 ] - ThiefMIDlet.stringOffsets[ stringKey ] ];
			System.arraycopy( ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[ stringKey ], sub, 0, sub.length );
		}
		String fs = new String( sub, 0, sub.length );
		k.setText( fs, seq, maxCharPerRow, length );
		return k;
	}

	boolean isIdle()
	{
		return flags[ flags_gstate ] == 0;
	}

	void dispatchState()
	{
		switch( flags[ flags_gstate ] )
		{
			case gamestate_invmenu:
				this.buildItemMenu( -1 );
				break;
			case gamestate_equmenu:
				this.buildItemMenu( flags[ flags_gem_page_start ] );
				break;
			case gamestate_plrmenu:
				this.buildItemMenu( flags[ flags_lockpick_page_start ] );
				break;
			case gamestate_infmenu:
				this.buildInfoMenu();
				break;
			case gamestate_scrmenu:
				buildStatsMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * Clears every screen slot and then builds the two header items: a numbered title and a text
	 * line. The title number is spelled in ASCII digits and assumes a number below 20. For
	 * example, 12 gives "12". If flags[7] is 0, the title is blank. Slots 0 and 1 of screens stay
	 * free for the scroll bar that layoutMenu adds.
	 */
	void setupMenu( int number, int titleKey, int textKey )
	{
		for( int i1 = 0; i1 < ThiefMIDlet.screens.length; i1++ )
		{
			ThiefMIDlet.screens[ i1 ] = null;
		}

		menuItems = new MenuItem[ 2 ];
		menuItems[ 0 ] = new MenuItem( midlet );
		if ( flags[ 7 ] != 0 )
		{
			byte[] temp;
			if ( number / 10 > 0 )
			{
				temp = new byte[ 2 ];
				temp[ 0 ] = ( byte )'1';
				temp[ 1 ] = ( byte )( 48 + ( number - 10 ) );
			}
			else
			{
				temp = new byte[ 1 ];
				temp[ 0 ] = ( byte )( 48 + number );
			}
			menuItems[ 0 ] = createMenuItem( titleKey, temp, 1, 13, 176 );
		}
		else
		{
			menuItems[ 0 ].setText( "", 1, 13, 176 );
		}

		menuItems[ 0 ].color = 11171839;

		menuItems[ 1 ] = new MenuItem( midlet );
		menuItems[ 1 ] = createMenuItem( textKey, null, 1, 13, 176 );
		menuItems[ 1 ].color = 11171839;

		ThiefMIDlet.scrollPos = 0;
		ThiefMIDlet.targetScroll = 0;
		ThiefMIDlet.selectedItem = -1;
		ThiefMIDlet.menuSide = 0;
		ThiefMIDlet.scrollUp = 16;
		ThiefMIDlet.scrollDown = 0;
	}

	void buildStatsMenu()
	{
		setupMenu( flags[ 8 ], 155, flags[ 9 ] >> 16 );
		int i = 2;
		ThiefMIDlet.screens[ i++ ] = createMenuItem( flags[ 9 ] & 0xFFFF, null,
				4, 12, 118 );
		ThiefMIDlet.screens[ i++ ] = createMenuItem( 0x6D, null, 1, 13, 118 );
		ThiefMIDlet.screens[ i - 1 ].color = 15658717;
		layoutMenu();
	}

	void buildItemMenu( int header )
	{
		setupMenu( flags[ 7 ], 108, flags[ 4 ] );

		int i = 2;

		if ( header != -1 )
		{
			ThiefMIDlet.screens[ i++ ] = createMenuItem( header, null, 4, 12, 118 );
		}

		if ( flags[ flags_gstate ] != gamestate_plrmenu )
		{
			for( int j = 0; j < skillFlags.length; j = j + 2 )
			{
				if ( ( skillFlags[ j + 0 ] & 1 ) != 0 )
				{
					ThiefMIDlet.screens[ i++ ] = createMenuItem( skillFlags[ j + 1 ], null, 4, 13, 110 );
				}
			}
		}

		ThiefMIDlet.screens[ i++ ] = createMenuItem( 0x6D, null, 1, 13, 118 );
		ThiefMIDlet.screens[ i - 1 ].color = 15658717;

		layoutMenu();
	}

	public void buildInfoMenu()
	{
		int i = 2;

		releaseResources();
		setupMenu( flags[ 7 ], 108, flags[ 4 ] );
		ThiefMIDlet.screens[ 2 ] = new MenuItem( midlet );
		String fs = midlet.readString( 110 );
		i++;
		ThiefMIDlet.screens[ 2 ].setText( fs + " " + formatTime( stats[ 0 ] / 10 ), 4, 14, 110 );

		if ( ( flags[ flags_sys ] & flag_autorun ) != 0 )
		{
			for( int i1 = 0; i1 < 2; i1++ )
			{
				fs = midlet.readString( 121 + i1 );
				ThiefMIDlet.screens[ i++ ] = new MenuItem( midlet );
				ThiefMIDlet.screens[ i - 1 ].setText( fs + " " + stats[ i1 + 1 ] + ( i1 == 0 ? "%" : "" ), 4, 14, 110 );
			}

			// Extra value is the cash scaled by a percentage from flags[13+stats[3]] minus the
			// cash itself. For example, 200 cash at 150 gives 100. The value shown is never less
			// than 10.
			int i1 = ( ( cash * ( flags[ 13 + stats[ 3 ] ] & 0xFFFF ) ) / 100 ) - cash;

			fs = midlet.readString( 123 );
			ThiefMIDlet.screens[ i++ ] = new MenuItem( midlet );
			ThiefMIDlet.screens[ i - 1 ].setText( fs + " " + ( i1 > 10 ? i1 : 10 ) + midlet.readString( 127 ), 4, 14, 110 );
		}
		else
		{
			// Fills slots 3 to 12, so screens needs room for 14 entries including the closing
			// item.
			for( int i1 = 1; i1 < 11; i1++ )
			{
				fs = midlet.readString( 110 + i1 );
				ThiefMIDlet.screens[ i++ ] = new MenuItem( midlet );
				ThiefMIDlet.screens[ i - 1 ].setText( fs + " " + stats[ i1 ] + ( i1 == 1 ? "%" : "" ), 4, 14, 110 );
			}
		}

		ThiefMIDlet.screens[ i++ ] = createMenuItem( 0x6D, null, 1, 13, 118 );
		ThiefMIDlet.screens[ i - 1 ].color = 15658717;

		layoutMenu();
	}

	/**
	 * Sums item heights plus 2px spacing from slot 2 onward. Past 140px, slots 0 and 1 get the
	 * scroll track and a thumb scaled by content height. For example, a height of 280 gives
	 * ((55*3)>>2)+5 = 46.
	 */
	public void layoutMenu()
	{
		ThiefMIDlet.menuHeight = 2;

		for( int i = 2; i < ThiefMIDlet.screens.length; i++ )
		{
			if ( ThiefMIDlet.screens[ i ] != null )
			{
				ThiefMIDlet.menuHeight += ( ThiefMIDlet.screens[ i ].getTextHeight() + 2 );
			}
		}
		// Content taller than the frame: add the scroll bar items
		if ( ThiefMIDlet.menuHeight > 140 )
		{
			ThiefMIDlet.screens[ 0 ] = new MenuItem( midlet );
			ThiefMIDlet.screens[ 0 ].type = 7;
			ThiefMIDlet.screens[ 0 ].height = 140;
			ThiefMIDlet.screens[ 1 ] = new MenuItem( midlet );
			ThiefMIDlet.screens[ 1 ].type = 8;
			ThiefMIDlet.screens[ 1 ].height = ( ( 15540 / ThiefMIDlet.menuHeight ) * 3 >> 2 ) + 5;
		}
	}

	/**
	 * Walks the condition records in code from offset 0 until the end of the array. Each record is
	 * a 4-byte header, a 4-byte jump offset into alt_code and a 4-byte count of expression items,
	 * all big-endian. The script is switched back to code after every record, so actions never
	 * change which record is read next.
	 */
	public void runScript()
	{
		c_fp = 0;
		script = code;

		do
		{
			int start = c_fp;
			int header = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
					| ( ( script[ c_fp++ ] & 255 ) << 8 ) | ( ( script[ c_fp++ ] & 255 ) );
			int n_jmp = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
					| ( ( script[ c_fp++ ] & 255 ) << 8 ) | ( ( script[ c_fp++ ] & 255 ) );
			int exp_len = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
					| ( ( script[ c_fp++ ] & 255 ) << 8 ) | ( ( script[ c_fp++ ] & 255 ) );

			int idx = 0;

			// Read the condition terms and operators
			while ( exp_len-- != 0 )
			{
				int op = script[ c_fp++ ] & 255;
				// Items with bit 0x80 set are operators, stored whole with their flag so the
				// reducer can tell them from the 0/1 results of terms.
				if ( ( op & flag_evaluate ) != 0 )
				{
					evalStack[ idx++ ] = op;
				}
				else
				{
					int k = script[ c_fp++ ] & 255;
					int i = script[ c_fp++ ] & 255;
					int[] p;
					int offset;

					// Target kind 5 addresses one animFrames row directly. Any other kind
					// addresses record i of actor_profile_flags[k], where records are actor_id[k]
					// ints wide. For example, k=2, i=3 and width 9 give offset 27.
					if ( k == 5 )
					{
						p = animFrames[ i ];
						offset = 0;
					}
					else
					{
						p = actor_profile_flags[ k ];
						offset = i * actor_id[ k ];
					}

					boolean b = false;
					int j, v;

					switch( op & 0x7F )
					{
						case 0:
							v = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
									| ( ( script[ c_fp++ ] & 255 ) << 8 ) | ( ( script[ c_fp++ ] & 255 ) );
							j = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
									| ( ( script[ c_fp++ ] & 255 ) << 8 ) | ( ( script[ c_fp++ ] & 255 ) );
							// Masked compare on field 0, true when (field & j) == v. For example,
							// j=0xF0 and v=0x20 match a field of 0x2F.
							b = ( p[ offset + 0 ] & j ) == v;
							break;
						case 1:
						{
							int x = readShort();
							int y = readShort();
							// Positions compare at tile granularity: only the bits above the low 8
							// of each coordinate must match.
							b = ( ( p[ offset + 1 ] >> 8 ) == ( x >> 8 ) )
									&& ( ( p[ offset + 2 ] >> 8 ) == ( y >> 8 ) );
							break;
						}
						default:
							// Comparisons 2 to 6 take a one-byte field index and then a 32-bit
							// operand. Any other code leaves the term false.
							v = script[ c_fp++ ] & 255;
							j = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
									| ( ( script[ c_fp++ ] & 255 ) << 8 )
									| ( ( script[ c_fp++ ] & 255 ) );
							switch( op & 0x7F )
							{
								case 2:
									b = p[ offset + v ] == j;
									break;
								case 3:
									b = p[ offset + v ] > j;
									break;
								case 4:
									b = p[ offset + v ] < j;
									break;
								case 5:
									b = p[ offset + v ] >= j;
									break;
								case 6:
									b = p[ offset + v ] <= j;
									break;
								default:
									break;
							}
							break;
					}
					evalStack[ idx++ ] = b ? 1 : 0;
				}
			}
			int[] q = evalStack;
			int[] s = eval_scratch;

			boolean b = false;
			// One or three items take a shortcut. With three, the third is taken as the operator,
			// and a nonzero low 7 bits means OR, otherwise AND.
			if ( idx == 1 )
			{
				b = ( q[ 0 ] == 1 ? true : false );
			}
			else if ( idx == 3 )
			{
				if ( ( q[ 2 ] & 127 ) != 0 )
				{
					b = ( ( q[ 0 ] | q[ 1 ] ) == 1 ? true : false );
				}
				else
				{
					b = ( ( q[ 0 ] & q[ 1 ] ) == 1 ? true : false );
				}
			}
			else
			{
				// Reduce the expression pass by pass until one value is left
				while ( idx != 0 )
				{
					if ( idx == 1 )
					{
						b = ( q[ 0 ] == 1 ? true : false );
						idx = 0;
					}
					else
					{
						int index, p;
						for( p = 0, index = 0; p < idx; )
						{
							int t0 = q[ p + 0 ];
							int t1 = q[ p + 1 ];
							int t2 = q[ p + 2 ];
							int t3;
							if ( ( t0 & flag_evaluate ) == 0 && ( t1 & flag_evaluate ) == 0
									&& ( t2 & flag_evaluate ) == flag_evaluate )
							{
								switch( t2 & 127 )
								{
									case 0:
										t3 = t0 & t1;
										break;
									case 1:
										t3 = t0 | t1;
										break;
									default:
										t3 = 0;
								}
								p = p + 3;
								s[ index++ ] = t3;
							}
							else
							{
								while ( p < idx )
								{
									s[ index++ ] = q[ p++ ];
									if ( ( q[ p - 1 ] & flag_evaluate ) == flag_evaluate )
									{
										break;
									}
								}
							}
						}
						idx = index;
						int[] t = q;
						q = s;
						s = t;
					}
				}
			}
			int return_to = c_fp;
			// Actions run only when the condition holds and the record is not already marked done.
			// A once-only record writes flag_done back into its own header in code before its
			// actions run, so it never fires again.
			if ( b && ( ( header & flag_done ) == 0 ) )
			{
				if ( ( header & flag_once ) != 0 )
				{
					this.writeInt( start, header | flag_done );
				}
				c_fp = n_jmp;
				script = alt_code;
				// An action list starts with a one-byte count. Types 0 to 2 write into a target
				// record, 3 starts a cutscene sprite, and unknown types consume nothing further.
				int len = script[ c_fp++ ] & 0xFF;
				while ( len-- > 0 )
				{
					int t = script[ c_fp++ ] & 255;
					switch( t )
					{
						case 0:
						case 1:
						case 2:
						{
							int ma = script[ c_fp++ ] & 255;
							int n = script[ c_fp++ ] & 255;
							int[] p;
							int offset;

							if ( ma == 5 )
							{
								p = animFrames[ n ];
								offset = 0;
							}
							else
							{
								p = actor_profile_flags[ ma ];
								offset = n * actor_id[ ma ];
							}
							switch( t )
							{
								case 0:
								{
									int value = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
											| ( ( script[ c_fp++ ] & 255 ) << 8 )
											| ( ( script[ c_fp++ ] & 255 ) );
									int mask = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
											| ( ( script[ c_fp++ ] & 255 ) << 8 )
											| ( ( script[ c_fp++ ] & 255 ) );
									// Clears the mask bits of field 0 and then ORs in the value.
									// Value bits outside the mask are still set.
									p[ offset + 0 ] = ( p[ offset + 0 ] & ( ~mask ) ) | value;
									break;
								}
								case 1:
								{
									int px = readShort();
									int py = readShort();
									p[ offset + 1 ] = px;
									p[ offset + 2 ] = py;
									break;
								}
								case 2:
								{
									int count = script[ c_fp++ ] & 255;
									while ( count-- != 0 )
									{
										int field = script[ c_fp++ ] & 255;
										p[ offset + field ] = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
												| ( ( script[ c_fp++ ] & 255 ) << 8 )
												| ( ( script[ c_fp++ ] & 255 ) );
									}
									break;
								}
								default:
									break;
							}
						}
							break;
						case 3:
						{
							int count = script[ c_fp++ ] & 255;
							// Layout: 6 header ints followed by pairs of ints per node. With count
							// 3 the array holds 12 ints. Flag bit 0x8 is raised in flags[0]
							// whenever a sprite starts.
							activeSprite = new int[ ( count << 1 ) + 6 ];
							flags[ 0 ] |= 0x8;
							activeSprite[ DS_ENABLE ] = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
									| ( ( script[ c_fp++ ] & 255 ) << 8 ) | ( ( script[ c_fp++ ] & 255 ) );
							activeSprite[ DS_STATUS ] = readUnsignedShort();
							activeSprite[ DS_NODE_X ] = readShort();
							activeSprite[ DS_NODE_Y ] = readShort();
							for( int j1 = 0; j1 < count; j1++ )
							{
								activeSprite[ DS_IDX + ( j1 << 1 ) ] = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
										| ( ( script[ c_fp++ ] & 255 ) << 8 ) | ( ( script[ c_fp++ ] & 255 ) );
								activeSprite[ DS_IDX + ( j1 << 1 ) + 1 ] = ( ( script[ c_fp++ ] & 255 ) << 24 ) | ( ( script[ c_fp++ ] & 255 ) << 16 )
										| ( ( script[ c_fp++ ] & 255 ) << 8 ) | ( ( script[ c_fp++ ] & 255 ) );
							}
							if ( count == 0 )
							{
								// A sprite with no node pairs gets bit 0x10000000 set.
								activeSprite[ DS_ENABLE ] |= 0x10000000;
							}
							if ( ( activeSprite[ DS_ENABLE ] & ( 1 << 26 ) ) != 0 )
							{
								// A bit 26 sprite resets the camera to the -10000 sentinel, so the
								// next updateCamera snaps instead of easing.
								cameraState[ cam_x ] = -10000;
							}
						}
							break;
						default:
							break;
					}
				}
			}
			c_fp = return_to;
			script = code;
		}
		while ( c_fp < script.length );
	}

	/**
	 * Pieces the frame out of one atlas image by clipping and offsetting each draw. The clip is
	 * reset to the full screen before the titles are painted.
	 */
	public void drawMenuFrame( Graphics g )
	{
		Image t = Images2[ 0 ][ 37 ];

		g.setClip( 0, 0, 15, 32 );
		g.drawImage( t, 0, 0, Graphics.TOP | Graphics.LEFT );

		g.setClip( 161, 0, 15, 32 );
		g.drawImage( t, 112, 0, Graphics.TOP | Graphics.LEFT );

		g.setClip( 0, 32, 31, 16 );
		g.drawImage( t, 0, 0, Graphics.TOP | Graphics.LEFT );

		g.setClip( 145, 32, 31, 16 );
		g.drawImage( t, 112, 0, Graphics.TOP | Graphics.LEFT );
		for( int i = 31; i < 144; i += 16 )
		{
			g.setClip( i, 33, 16, 9 );
			g.drawImage( t, i, -16, Graphics.TOP | Graphics.LEFT );
		}

		for( int i = 48; i < 192; i += 16 )
		{
			g.setClip( 5, i, 8, 16 );
			g.drawImage( t, -15, i - 16, Graphics.TOP | Graphics.LEFT );

			g.setClip( 163, i, 8, 16 );
			g.drawImage( t, 127, i - 16, Graphics.TOP | Graphics.LEFT );
		}

		g.setClip( 3, 192, 14, 16 );
		g.drawImage( t, -15, 192, Graphics.TOP | Graphics.LEFT );

		g.setClip( 159, 192, 14, 16 );
		g.drawImage( t, 127, 192, Graphics.TOP | Graphics.LEFT );

		g.setClip( 0, 0, real_screen_x, real_screen_y );

		int col0 = menuItems[ 0 ].color, col1 = menuItems[ 1 ].color;
		// While robbing, the titles are painted black, and their colors are restored afterwards so
		// the menu keeps its own.
		if ( flags[ flags_gstate ] == gamestate_robbing )
		{
			menuItems[ 0 ].color = 0x00000000;
			menuItems[ 1 ].color = 0x00000000;
		}

		menuItems[ 0 ].paint( g, 0, -1 );
		menuItems[ 1 ].paint( g, 0, -1 + menuItems[ 0 ].height );

		menuItems[ 0 ].color = col0;
		menuItems[ 1 ].color = col1;
	}
}
