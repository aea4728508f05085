package com.karmangames.freecell.utils;

import androidx.fragment.app.DialogFragment;

/** Base of the pop-up questions of the saved games. */
public class PopupFragment extends DialogFragment {
}
