/**
 * Draws an integer as a row of frames cut from one image strip, six pixels per frame. setValue
 * stores the value and turns it into frame numbers in the digits array. paint walks that array,
 * steps posX by spacing for each frame and puts posX back at the end. Mode 2 paints every slot and
 * keeps the constructor's value as maxValue; other modes paint only the value's own frames, and
 * mode 1 right-aligns them on the given x.
 */
public class NumberSprite extends Sprite
{
    private int mode;
    private int maxValue;
    private int spacing;
    private int[] digits;
    private int digitCount;
    private int value;
    public static boolean isEnabled;

    public NumberSprite(String name, int digits, int value, int spacing, int x, int y, int mode)
    {
        super(name, 6, 1, true);

        initDigits(digits, value, spacing, x, y, mode);
    }

    private void initDigits(int digits, int value, int spacing, int x, int y, int mode)
    {
        digitCount = digits;
        this.digits = new int[digitCount];
        this.spacing = spacing;
        this.mode = mode;

        if (this.mode == 2) {
            maxValue = value;
        }
        else {
            setValue(value);

            maxValue = 1;

            // maxValue gets one nine fewer than the slot count: 4 slots give 1000 here and 999
            // after the decrement.
            for (int i = 1; i < digitCount; ++i) {
                maxValue *= 10;
            }

            --maxValue;
        }

        super.setLocation(x, y);
    }

    public void setValue(int value)
    {
        this.value = value;
        updateDigits();
    }

    public int getValue()
    {
        return this.value;
    }

    public int getMaxValue()
    {
        return this.maxValue;
    }

    private void updateDigits()
    {
        // Any exception, such as a value with more digits than the array holds, is swallowed and
        // leaves the array partly written.
        try {
            int value = this.value;

            // Slot 0 is for the sign, so a negative value's digits start at slot 1. A positive
            // value's digits start at slot 0.
            if (value < 0) {
                value = -value;
                digits[0] = 12;
            }
            else {
                digits[0] = 0;
            }

            int length = countDigits(value);
            int first = digits[0] == 12 ? 1 : 0;

            for (int i = length - 1; i >= 0; --i) {
                // A digit d uses frame d+1, and the sign uses frame 12. For 42, slot 1 gets 3 and
                // then slot 0 gets 5.
                digits[first + i] = 1 + value % 10;
                value /= 10;
            }

            for (int i = length + 1; i < digitCount; ++i) {
                digits[i] = 0;
            }
        }
        catch (Exception e)
        { }
    }

    /**
     * Zero counts as one digit and a minus sign adds one, so -305 counts as 4.
     */
    private int countDigits(int value)
    {
        int length = 0;

        if (value < 0) {
            value = -value;
            ++length;
        }

        do {
            value /= 10;
            ++length;
        }
        while (value != 0);

        return length;
    }

    public void paint()
    {
        int startX = posX;
        int count = digitCount;
        int i = 0;

        if (mode != 2) {
            count = countDigits(value);

            i = digits[0] != 0 ? 0 : 1;
        }

        if (mode == 1) {
            // With three frames and spacing 6, drawing starts 12 pixels to the left, so the last
            // frame lands on x.
            posX = startX - (spacing * (count - 1));
        }

        do {
            super.setFrame(digits[i]);
            super.paint();
            posX += spacing;
            ++i;
        }
        while (--count != 0);

        posX = startX - spacing * (digitCount - 1);

        // Draws frame 0 once per slot the value leaves unused, starting from the left end of the
        // field: 4 slots and 42 give two.
        for (int pad = digitCount - countDigits(value); pad-- != 0; ) {
            super.setFrame(0);
            super.paint();
            posX += spacing;
        }

        posX = startX;
    }
}
