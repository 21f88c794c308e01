/*
 * An IntUnaryOperator that raises its operand to at least floor. Both mode branches compute
 * Math.max, so floor 0 turns -5 into 0 and leaves 7 as is.
 */
package app.log;

import java.util.function.IntUnaryOperator;

public final class MaxIntOperator implements IntUnaryOperator {
    public final int mode;
    public final int floor;

    public MaxIntOperator(int floor, int mode) {
        this.mode = mode;
        this.floor = floor;
    }

    @Override
    public final int applyAsInt(int operand) {
        switch (mode) {
            case 0:
                operand = Math.max(operand, floor);
                return operand;
            default:
                operand = Math.max(operand, floor);
                return operand;
        }
    }
}
