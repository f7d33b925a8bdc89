package unnamed;

public final class Effect
{
}
