package unnamed;

public abstract class SizedItem
{
}
