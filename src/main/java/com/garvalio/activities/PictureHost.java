package com.garvalio.activities;

import com.garvalio.command.CommandResult;
import com.garvalio.forms.views.FormPictureView;
import com.garvalio.items.entry.PictureCapture;

import io.reactivex.Observable;

/**
 * A screen that takes a picture for a picture field: it starts the capture and reports the
 * command's result once the picture is in the field or the capture failed.
 */
public interface PictureHost {
    Observable<CommandResult> takePicture(CommandResult result, FormPictureView pictureView, PictureCapture capture);
}
