package unnamed;

public final class MessageIds
{
}
