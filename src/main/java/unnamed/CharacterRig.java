package unnamed;

public final class CharacterRig
{
}
