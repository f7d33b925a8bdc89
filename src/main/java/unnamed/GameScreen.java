package unnamed;

public final class GameScreen extends javax.microedition.lcdui.Canvas
{
}
