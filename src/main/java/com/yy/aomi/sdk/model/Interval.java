/*
 * Represents a range over comparable values. Each end can be unbounded (null) and open or closed
 * on its own. It tests membership and renders itself in interval notation, and InvokeStatModel and
 * HandleModel use that text as counter keys.
 */
package com.yy.aomi.sdk.model;

public class Interval<T extends Comparable> {
    protected T upperBound;
    protected T lowerBound;

    protected boolean upperCloseInterval;
    protected boolean lowerCloseInterval;

    /**
     * Both ends are open by default.
     */
    public Interval(T lowerBound, T upperBound) {
        this(lowerBound, upperBound, false, false);
    }

    public Interval(T lowerBound, T upperBound, boolean lowerCloseInterval, boolean upperCloseInterval) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.lowerCloseInterval = lowerCloseInterval;
        this.upperCloseInterval = upperCloseInterval;
    }

    public T getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(T upperBound) {
        this.upperBound = upperBound;
    }

    public T getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(T lowerBound) {
        this.lowerBound = lowerBound;
    }

    public boolean isUpperCloseInterval() {
        return upperCloseInterval;
    }

    public void setUpperCloseInterval(boolean upperCloseInterval) {
        this.upperCloseInterval = upperCloseInterval;
    }

    public boolean isLowerCloseInterval() {
        return lowerCloseInterval;
    }

    public void setLowerCloseInterval(boolean lowerCloseInterval) {
        this.lowerCloseInterval = lowerCloseInterval;
    }

    /**
     * A null bound means no limit on that side. With lower 10 closed and upper 20 open, 10 and 19
     * are inside but 20 is not. A failed lower check returns before the upper bound is consulted.
     */
    public boolean insideInterval(T value) {
        boolean result = true;
        if (lowerBound != null) {
            if (lowerCloseInterval) {
                result = lowerBound.compareTo(value) <= 0;
            } else {
                result = lowerBound.compareTo(value) < 0;
            }
        }

        if (!result) {
            return result;
        }
        if (upperBound != null) {
            if (upperCloseInterval) {
                result = upperBound.compareTo(value) >= 0;
            } else {
                result = upperBound.compareTo(value) > 0;
            }
        }

        return result;
    }

    /**
     * Both bounds must be non-null and equal, so an interval with a null bound is never equal to
     * anything, itself included.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof Interval)) {
            return false;
        } else {
            Interval interval = (Interval) object;
            return upperBound != null && upperBound.equals(interval.getUpperBound())
                    && lowerBound != null && lowerBound.equals(interval.getLowerBound())
                    && upperCloseInterval == interval.isUpperCloseInterval()
                    && lowerCloseInterval == interval.isLowerCloseInterval();
        }
    }

    /**
     * Lower null with upper 100 open gives (-∞,100), and lower 100 closed with upper 500 open
     * gives [100,500). This text is the scale counter key, so changing the format changes the
     * reported keys.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (lowerBound == null) {
            sb.append("(-\u221e");
        } else {
            if (lowerCloseInterval) {
                sb.append("[");
            } else {
                sb.append("(");
            }
            sb.append(lowerBound.toString());
        }

        sb.append(",");

        if (upperBound == null) {
            sb.append("\u221e)");
        } else {
            sb.append(upperBound.toString());

            if (upperCloseInterval) {
                sb.append("]");
            } else {
                sb.append(")");
            }
        }

        return sb.toString();
    }
}
