// Stand-in for the file browser library's Constants (com.aditya.filebrowser), which no registry
// here serves: only the SELECTION_MODES enum. FileChooser here picks single files only.
package com.aditya.filebrowser;

public class Constants {

    public enum SELECTION_MODES {
        SINGLE_SELECTION,
        MULTIPLE_SELECTION
    }
}
