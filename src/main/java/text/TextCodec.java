package text;

public class TextCodec {
    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }
}
