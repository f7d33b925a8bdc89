package unnamed;

public final class TextLayer
{
}
