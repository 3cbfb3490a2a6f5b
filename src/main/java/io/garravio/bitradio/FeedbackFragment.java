/*
 * Sends a feedback form through BitradioAPIReader, with this fragment registered as the callback.
 * A click checks only that the message is not empty. It then passes the name, the mail, the
 * message and the spinner's chosen segment to sendMail. The text of the server's reply under
 * "data" is shown as a long toast.
 */
package io.garravio.bitradio;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import io.garravio.bitradio.api.BitradioAPIReader;
import io.garravio.bitradio.api.BitradioAPIReaderCallbacks;

import org.json.JSONObject;

/**
 * The feedback form: name, mail, message and the segment it is about, sent to the server.
 */
public class FeedbackFragment extends TopFragment implements View.OnClickListener, BitradioAPIReaderCallbacks {

    private EditText yourName;
    private EditText yourMail;
    private EditText yourMessage;
    private Spinner segment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        yourName = view.findViewById(R.id.yourName);
        yourMail = view.findViewById(R.id.yourMail);
        yourMessage = view.findViewById(R.id.yourMessage);
        segment = view.findViewById(R.id.segment);
        // The fragment itself is the send button's listener, and it has no other clickable view,
        // so onClick does not check which view was tapped.
        view.findViewById(R.id.sendButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the message is required; an empty name or mail is sent as it is.
        if (yourMessage.getText().length() == 0) {
            Toast.makeText(getContext(), R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        BitradioAPIReader reader = new BitradioAPIReader();
        reader.setCallbackClass(this);
        // The segment is sent as the text of the spinner's selected item.
        reader.sendMail(yourName.getText().toString(), yourMail.getText().toString(), yourMessage.getText().toString(), segment.getSelectedItem().toString());
    }

    @Override
    public void didFinishLoading(BitradioAPIReader reader, JSONObject data) {
        // optString reads the reply, so a reply without a "data" key does not throw here.
        Toast.makeText(getContext(), data.optString("data"), Toast.LENGTH_LONG).show();
    }

    @Override
    public void didFailedWithError(BitradioAPIReader reader, Throwable error) {

    }

    @Override
    public void statusInPercent(BitradioAPIReader reader, double percent) {

    }
}
