/*
 * Collects digits from a PinKeyboard into a four-digit PIN and lights one of four PinCircleViews
 * per digit entered. Each onDigit appends to pin and presses the dot whose position matches the
 * new length. The fourth digit also hands the complete string to the OnPinEnteredListener. clear()
 * empties the pin and releases all dots for the next attempt; release() drops every reference.
 */
package com.htc.pitroad.applock.ui.pin;

public class PinPadController implements PinKeyboard.OnDigitListener {

    // Circle View
    private PinCircleView firstDot = null;
    private PinCircleView secondDot = null;
    private PinCircleView thirdDot = null;
    private PinCircleView fourthDot = null;

    // Keyboard
    private PinKeyboard keyboard = null;

    /**
     * Starts empty in the constructor; its length decides which dot is lit.
     */
    private String pin = null;

    /**
     * Nulls the views and pin but leaves the keyboard's digit listener pointing at this
     * controller.
     */
    public void release() {
        firstDot = null;
        secondDot = null;
        thirdDot = null;
        fourthDot = null;

        keyboard = null;
        pin = null;
    }

    public interface OnPinEnteredListener {
        void onPinEntered(String pin);
    }

    private OnPinEnteredListener pinListener = null;

    /**
     * The keyboard is dereferenced here, so it must be non-null. A null dot is allowed and simply
     * stays unlit.
     */
    public PinPadController(PinKeyboard keyboard, PinCircleView first,
            PinCircleView second, PinCircleView third, PinCircleView forth) {

        this.firstDot = first;
        this.secondDot = second;
        this.thirdDot = third;
        this.fourthDot = forth;

        this.keyboard = keyboard;

        this.keyboard.setOnDigitListener(this);

        pin = "";
    }

    public void setPinListener(OnPinEnteredListener listener) {
        this.pinListener = listener;
    }

    /**
     * Each dot is invalidated after release because PinCircleView redraws only on invalidation.
     */
    public void clear() {
        pin = "";

        if (firstDot != null) {
            firstDot.release();
            firstDot.invalidate();
        }

        if (secondDot != null) {
            secondDot.release();
            secondDot.invalidate();
        }

        if (thirdDot != null) {
            thirdDot.release();
            thirdDot.invalidate();
        }

        if (fourthDot != null) {
            fourthDot.release();
            fourthDot.invalidate();
        }
    }

    @Override
    public void onDigit(int digit) {

        pin = pin + digit;

        // Example: after digits 4 and 7 the pin is "47", length 2, so the second dot lights. From
        // a fifth digit on, the default branch leaves the dots and listener untouched while the
        // string keeps growing until clear().
        switch (pin.length()) {
        case 1:
            if (firstDot != null) {
                firstDot.press();
                firstDot.invalidate();
            }
            break;
        case 2:
            if (secondDot != null) {
                secondDot.press();
                secondDot.invalidate();
            }
            break;
        case 3:
            if (thirdDot != null) {
                thirdDot.press();
                thirdDot.invalidate();
            }
            break;
        case 4:
            if (fourthDot != null) {
                fourthDot.press();
                fourthDot.invalidate();
            }
            // Four digits entered, hand the PIN over
            if (pinListener != null) {
                pinListener.onPinEntered(pin);
            }
            break;
        default:
            break;
        }
    }
}
