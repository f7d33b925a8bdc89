package unnamed;

public final class MapData
{
}
