// Stand-in for the replay editor's history entry: actions that undo and redo one edit, and its description.
package com.moulberry.flashback.state;

import java.util.List;

public record EditorSceneHistoryEntry(List<EditorSceneHistoryAction> undo, List<EditorSceneHistoryAction> redo, String description) {
}
