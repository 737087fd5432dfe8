// Stand-in for the replay editor's export projection choice.
package com.moulberry.flashback.combo_options;

public enum ExportProjection {
    PERSPECTIVE
}
