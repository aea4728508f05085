package com.karmangames.freecell.utils;

import androidx.fragment.app.DialogFragment;

/** Base of the dialogs shown over the game. */
public class BaseFragment extends DialogFragment {
}
