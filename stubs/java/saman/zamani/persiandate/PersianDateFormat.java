// Stand-in for PersianDate's PersianDateFormat (com.github.samanzamani:PersianDate): pattern letters Y, m, d.
package saman.zamani.persiandate;

public class PersianDateFormat {

    private final String pattern;

    public PersianDateFormat(String pattern) {
        this.pattern = pattern;
    }

    public String format(PersianDate date) {
        StringBuilder out = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            switch (c) {
                case 'Y' -> out.append(date.getShYear());
                case 'm' -> pad(out, date.getShMonth());
                case 'd' -> pad(out, date.getShDay());
                // Other letters are copied as is here; the library formats more of them.
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    private static void pad(StringBuilder out, int value) {
        if (value < 10) out.append('0');
        out.append(value);
    }
}
