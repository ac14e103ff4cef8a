package com.garvalio.activities;

import com.garvalio.command.CommandResult;
import com.garvalio.forms.views.FormPictureView;
import com.garvalio.items.entry.PictureCapture;

import io.reactivex.Observable;

/**
 * The run screen that the entries of a form turn to for the pictures they take.
 */
public interface EntryListener extends PictureHost {
    Observable<CommandResult> startPicture(CommandResult result, FormPictureView pictureView, PictureCapture capture);

    @Override
    default Observable<CommandResult> takePicture(CommandResult result, FormPictureView pictureView, PictureCapture capture) {
        return startPicture(result, pictureView, capture);
    }
}
