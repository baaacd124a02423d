// Part of the stand-in for the cloud service (see CloudServer): a minimal JSON reader and writer,
// so the stand-in runs on a plain JVM where org.json is not on the class path.
package cloudstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects are read into LinkedHashMap (key order kept), arrays into ArrayList, numbers into Long
 * when they have no fraction or exponent and fit, otherwise Double; true/false into Boolean and
 * null into null. Writing accepts the same types plus any other Number and CharSequence.
 */
public final class Json {

    private final String Text;
    private int Pos;

    private Json(String Text) {
        this.Text = Text;
    }

    public static Object Parse(String Text) {
        Json P = new Json(Text);
        P.SkipSpace();
        Object Value = P.ReadValue();
        P.SkipSpace();
        if (P.Pos != P.Text.length())
            throw P.Error("unexpected text after the value");
        return Value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> ParseObject(String Text) {
        Object Value = Parse(Text);
        if (!(Value instanceof Map))
            throw new IllegalArgumentException("JSON: an object was expected");
        return (Map<String, Object>) Value;
    }

    private Object ReadValue() {
        if (Pos >= Text.length())
            throw Error("unexpected end");
        char C = Text.charAt(Pos);
        switch (C) {
            case '{':
                return ReadObject();
            case '[':
                return ReadArray();
            case '"':
                return ReadString();
            case 't':
                return ReadWord("true", Boolean.TRUE);
            case 'f':
                return ReadWord("false", Boolean.FALSE);
            case 'n':
                return ReadWord("null", null);
            default:
                if (C == '-' || (C >= '0' && C <= '9'))
                    return ReadNumber();
                throw Error("unexpected character '" + C + "'");
        }
    }

    private Map<String, Object> ReadObject() {
        Map<String, Object> Map = new LinkedHashMap<>();
        Pos++;
        SkipSpace();
        if (Peek() == '}') {
            Pos++;
            return Map;
        }
        while (true) {
            SkipSpace();
            if (Peek() != '"')
                throw Error("a key was expected");
            String Key = ReadString();
            SkipSpace();
            Expect(':');
            SkipSpace();
            Map.put(Key, ReadValue());
            SkipSpace();
            char C = Next();
            if (C == '}')
                return Map;
            if (C != ',')
                throw Error("',' or '}' was expected");
        }
    }

    private List<Object> ReadArray() {
        List<Object> List = new ArrayList<>();
        Pos++;
        SkipSpace();
        if (Peek() == ']') {
            Pos++;
            return List;
        }
        while (true) {
            SkipSpace();
            List.add(ReadValue());
            SkipSpace();
            char C = Next();
            if (C == ']')
                return List;
            if (C != ',')
                throw Error("',' or ']' was expected");
        }
    }

    private String ReadString() {
        Expect('"');
        StringBuilder SB = new StringBuilder();
        while (true) {
            char C = Next();
            if (C == '"')
                return SB.toString();
            if (C == '\\') {
                char E = Next();
                switch (E) {
                    case '"': SB.append('"'); break;
                    case '\\': SB.append('\\'); break;
                    case '/': SB.append('/'); break;
                    case 'b': SB.append('\b'); break;
                    case 'f': SB.append('\f'); break;
                    case 'n': SB.append('\n'); break;
                    case 'r': SB.append('\r'); break;
                    case 't': SB.append('\t'); break;
                    case 'u':
                        if (Pos + 4 > Text.length())
                            throw Error("short \\u escape");
                        try {
                            SB.append((char) Integer.parseInt(Text.substring(Pos, Pos + 4), 16));
                        } catch (NumberFormatException NE) {
                            throw Error("bad \\u escape");
                        }
                        Pos += 4;
                        break;
                    default:
                        throw Error("bad escape \\" + E);
                }
            } else {
                SB.append(C);
            }
        }
    }

    private Object ReadWord(String Word, Object Value) {
        if (!Text.startsWith(Word, Pos))
            throw Error("unexpected word");
        Pos += Word.length();
        return Value;
    }

    private Object ReadNumber() {
        int Start = Pos;
        boolean Decimal = false;
        while (Pos < Text.length()) {
            char C = Text.charAt(Pos);
            if ((C >= '0' && C <= '9') || C == '-' || C == '+') {
                Pos++;
            } else if (C == '.' || C == 'e' || C == 'E') {
                Decimal = true;
                Pos++;
            } else {
                break;
            }
        }
        String Num = Text.substring(Start, Pos);
        try {
            if (!Decimal) {
                try {
                    return Long.parseLong(Num);
                } catch (NumberFormatException Big) {
                    return Double.parseDouble(Num);
                }
            }
            return Double.parseDouble(Num);
        } catch (NumberFormatException NE) {
            throw Error("bad number " + Num);
        }
    }

    private void SkipSpace() {
        while (Pos < Text.length() && Character.isWhitespace(Text.charAt(Pos)))
            Pos++;
    }

    private char Peek() {
        if (Pos >= Text.length())
            throw Error("unexpected end");
        return Text.charAt(Pos);
    }

    private char Next() {
        char C = Peek();
        Pos++;
        return C;
    }

    private void Expect(char C) {
        if (Next() != C)
            throw Error("'" + C + "' was expected");
    }

    private IllegalArgumentException Error(String Msg) {
        return new IllegalArgumentException("JSON: " + Msg + " at " + Pos);
    }

    //----------------------------------------------------------------------------------------------

    public static String Write(Object Value) {
        StringBuilder SB = new StringBuilder();
        WriteValue(SB, Value);
        return SB.toString();
    }

    private static void WriteValue(StringBuilder SB, Object Value) {
        if (Value == null) {
            SB.append("null");
        } else if (Value instanceof Map) {
            SB.append('{');
            boolean First = true;
            for (Map.Entry<?, ?> E : ((Map<?, ?>) Value).entrySet()) {
                if (!First)
                    SB.append(',');
                First = false;
                WriteString(SB, String.valueOf(E.getKey()));
                SB.append(':');
                WriteValue(SB, E.getValue());
            }
            SB.append('}');
        } else if (Value instanceof List) {
            SB.append('[');
            boolean First = true;
            for (Object Item : (List<?>) Value) {
                if (!First)
                    SB.append(',');
                First = false;
                WriteValue(SB, Item);
            }
            SB.append(']');
        } else if (Value instanceof Boolean) {
            SB.append(Value.toString());
        } else if (Value instanceof Double || Value instanceof Float) {
            double D = ((Number) Value).doubleValue();
            // Non-finite doubles and floats (NaN, infinities) are written as null here, whereas
            // org.json's JSONObject refuses them with a JSONException.
            if (Double.isNaN(D) || Double.isInfinite(D))
                SB.append("null");
            else
                SB.append(Double.toString(D));
        } else if (Value instanceof Number) {
            SB.append(Value.toString());
        } else {
            WriteString(SB, Value.toString());
        }
    }

    private static void WriteString(StringBuilder SB, String S) {
        SB.append('"');
        for (int i = 0; i < S.length(); i++) {
            char C = S.charAt(i);
            switch (C) {
                case '"': SB.append("\\\""); break;
                case '\\': SB.append("\\\\"); break;
                case '\n': SB.append("\\n"); break;
                case '\r': SB.append("\\r"); break;
                case '\t': SB.append("\\t"); break;
                case '\b': SB.append("\\b"); break;
                case '\f': SB.append("\\f"); break;
                default:
                    if (C < 0x20)
                        SB.append(String.format("\\u%04x", (int) C));
                    else
                        SB.append(C);
            }
        }
        SB.append('"');
    }
}
