package unnamed;

/**
 * Loads a disassembly listing into the editor's data and shows it in the character view, cursor at
 * its start. Where the listing can't be read, FileStore throws and the data stays as it was.
 */
public class DisassemblyLoader {

    public DisassemblyLoader(String path, HexEditorCanvas canvas) {
        // readFile throws before this assignment, so on failure none of the view changes below
        // happen either.
        HexEditorCanvas.data = FileStore.readFile(path);
        canvas.cursor = 0;
        canvas.topRow = 0;
        HexEditorCanvas.viewMode = 2;
        canvas.setFontAndLayout(HexEditorCanvas.viewMode, HexEditorCanvas.fontStyle, HexEditorCanvas.fontSize);
        canvas.handleViewKey(0);
    }
}
