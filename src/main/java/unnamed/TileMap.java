package unnamed;

public final class TileMap
{
}
