/*
 * Turns key codes from a MIDP Canvas into direction, fire and soft-key tests, and keeps a shared
 * bit set of held keys. The constructor fills the static key codes, so until one KeyState is built
 * the tests match only the number keys and the soft-key tests are always false. addKeyFlag and
 * removeKeyFlag set and clear bits in keyFlags as keys go down and up, and each returns the whole
 * set.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState 
{
    /**
     * Static, so all instances share one set of codes; each stays 0 until the constructor runs.
     */
    private static int upKey, downKey, leftKey, rightKey, fireKey, softLeftKey, softRightKey;
    /**
     * Bit layout: 0 up, 1 down, 3 left, 4 right, 5 fire, 6 to 15 digits 0 to 9, 16 star, 17 pound,
     * 18 soft left, 19 soft right.
     */
    public static int keyFlags;
    
    public KeyState( Canvas canvas ) 
        throws IllegalArgumentException
    {
        // The canvas is used only for this check; the codes below are fixed values, not read from
        // it.
        if( canvas == null ) {
            throw new IllegalArgumentException("n");
        }

        KeyState.softLeftKey = -6;
        KeyState.softRightKey = -7;
        KeyState.upKey = -1;
        KeyState.downKey = -2;
        KeyState.leftKey = -3;
        KeyState.rightKey = -4;
        KeyState.fireKey = -5;
    }
    
    public static final boolean isUp( int key ) {
        // Key 0 is rejected first so it cannot match a code field that is still 0 before
        // construction.
        if( key == 0 )
            return false;
        if( key == upKey || key == Canvas.KEY_NUM2 )
            return true;
        return false;
    }
    
    public static final boolean isDown( int key ) {
        if( key == 0 )
            return false;
        if( key == downKey || key == Canvas.KEY_NUM8 )
            return true;
        return false;
    }
    
    public static final boolean isLeft( int key ) {
        if( key == 0 )
            return false;
        if( key == leftKey || key == Canvas.KEY_NUM4 )
            return true;
        return false;
    }
    
    public static final boolean isRight( int key ) {
        if( key == 0 )
            return false;
        if( key == rightKey || key == Canvas.KEY_NUM6 )
            return true;
        return false;
    }
    
    public static final boolean isFire( int key ) {
        if( key == 0 )
            return false;
        if( key == fireKey || key == Canvas.KEY_NUM5 )
            return true;
        return false;
    }
    
    public static final boolean isSoftLeft( int key ) {
        if( key == 0 )
            return false;
        if( key == softLeftKey )
            return true;
        return false;
    }
    
    public static final boolean isSoftRight( int key ) {
        if( key == 0 )
            return false;
        if( key == softRightKey )
            return true;
        return false;
    }
    
    public static final boolean hasFireKey() {
        // True once the constructor has set fireKey.
        if( fireKey != 0 )
            return true;
        return false;
    }
    
    public static final int getFireKey() {
        return KeyState.fireKey;
    }
    
    public static int addKeyFlag( int key ) {
        // Non-digit keys get their own bit; a code matching none of them sets no bit here.
        if( key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9 ) {
            if( key == Canvas.KEY_STAR ) {
                keyFlags |= (1 << 16);
            }
            else 
            if( key == Canvas.KEY_POUND ) {
                keyFlags |= (1 << 17);
            }
            else
            if( key == softLeftKey ) {
                keyFlags |= (1 << 18);
            }
            else
            if( key == softRightKey ) {
                keyFlags |= (1 << 19);
            }
        }
        else {
            // 2 << (digit + 5) is bit digit + 6, so KEY_NUM5 gives 2 << 10, bit 11; isFire below
            // also sets bit 5 for it.
            keyFlags |= ( 2 << (key-Canvas.KEY_NUM0+5) );
        }
        // A key can also set one direction or fire bit, since digits 2, 4, 5, 6 and 8 double as
        // direction or fire keys.
        if( isFire( key ) )
            keyFlags |= (1 << 5);
        else if( isLeft( key ) )
            keyFlags |= (1 << 3);
        else if( isRight( key ) )
            keyFlags |= (1 << 4);
        else if( isUp( key ) )
            keyFlags |= (1 << 0);
        else if( isDown( key ) )
            keyFlags |= (1 << 1);
        return keyFlags;
    }
    
    public static int removeKeyFlag( int key ) {
        if( key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9 ) {
            if( key == Canvas.KEY_STAR ) {
                keyFlags &= ~(1 << 16);
            }
            else 
            if( key == Canvas.KEY_POUND ) {
                keyFlags &= ~(1 << 17);
            }
            else
            if( key == softLeftKey ) {
                keyFlags &= ~(1 << 18);
            }
            else
            if( key == softRightKey ) {
                keyFlags &= ~(1 << 19);
            }
        }
        else {
            // Clears the same bit addKeyFlag set, so a press and its release leave the other held
            // keys intact.
            keyFlags &= ~( 2 << (key-Canvas.KEY_NUM0+5) );
        }
        if( isFire( key ) )
            keyFlags &= ~(1 << 5);
        else if( isLeft( key ) )
            keyFlags &= ~(1 << 3);
        else if( isRight( key ) )
            keyFlags &= ~(1 << 4);
        else if( isUp( key ) )
            keyFlags &= ~(1 << 0);
        else if( isDown( key ) )
            keyFlags &= ~(1 << 1);
        return keyFlags;
    }
};
