package dtv.util;

/** How ByteUtils dumps bytes as text. */
public enum ByteDumpFormat {
    /** Each byte as two upper-case hex digits, separated by spaces. */
    HEX_ONLY
}
