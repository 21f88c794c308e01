/*
 * Static lookup tables that turn an enum constant into a small case number: each table is indexed
 * by ordinal and holds 1, 2, 3 and so on in the order the constants are listed, with 0 in any slot
 * not set. Switch sites read table[value.ordinal()] and branch on that int. The tables are filled
 * once, when the class is initialised.
 */
package app.chat.ui3;

import com.midedor.shared.domain.model.MessageType;

import java.time.DayOfWeek;
import java.time.Month;

// Ordinal lookup tables used by switches over MessageType, DayOfWeek and Month.
public abstract class EnumSwitchMappings {
    /**
     * VOICE 1, VIDEO 2, IMAGE 3, FILE 4, SYSTEM 5, TEXT 6; any other MessageType constant maps to
     * 0.
     */
    public static final int[] $SwitchMap$com$midedor$shared$domain$model$MessageType;
    /**
     * MONDAY 1 through SUNDAY 7, the same numbers DayOfWeek.getValue returns.
     */
    public static final int[] $SwitchMap$java$time$DayOfWeek;
    /**
     * JANUARY 1 through DECEMBER 12, matching Month.getValue.
     */
    public static final int[] $SwitchMap$java$time$Month;

    static {
        // Sized from values().length so every ordinal has a slot, each starting at 0.
        int[] messageTypes = new int[MessageType.values().length];
        // If a named constant is absent from the enum at run time, the NoSuchFieldError is
        // swallowed and that slot keeps 0, so the class still loads.
        try {
            messageTypes[MessageType.VOICE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[MessageType.VIDEO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[MessageType.IMAGE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[MessageType.FILE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[MessageType.SYSTEM.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypes[MessageType.TEXT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // The field is assigned only after every entry has been tried.
        $SwitchMap$com$midedor$shared$domain$model$MessageType = messageTypes;
        int[] daysOfWeek = new int[DayOfWeek.values().length];
        try {
            daysOfWeek[DayOfWeek.MONDAY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            daysOfWeek[DayOfWeek.TUESDAY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            daysOfWeek[DayOfWeek.WEDNESDAY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            daysOfWeek[DayOfWeek.THURSDAY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            daysOfWeek[DayOfWeek.FRIDAY.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            daysOfWeek[DayOfWeek.SATURDAY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            daysOfWeek[DayOfWeek.SUNDAY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$java$time$DayOfWeek = daysOfWeek;
        // Same pattern again, with twelve slots, one per Month constant.
        int[] months = new int[Month.values().length];
        try {
            months[Month.JANUARY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.FEBRUARY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.MARCH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.APRIL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.MAY.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.JUNE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.JULY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.AUGUST.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.SEPTEMBER.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.OCTOBER.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.NOVEMBER.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            months[Month.DECEMBER.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$java$time$Month = months;
    }
}
