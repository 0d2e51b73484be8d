/*
 * Shows a list of cloud backups, with each row labelled by the backup's name. When the name parses
 * as a yyyyMMddHHmmss timestamp, the row shows the name as a long date-time string instead.
 * Otherwise the raw name is shown.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.cloudbackup.CloudBackupModel;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CloudBackupBackupsArrayAdapter extends ArrayAdapter<CloudBackupModel> {
    private Context context;
    private List<CloudBackupModel> cloudBackups;

    // ===== constructor ===========================================================================
    public CloudBackupBackupsArrayAdapter(Context context, List<CloudBackupModel> cloudBackups) {
        super(context, R.layout.activity_cloud_backup_backups_list, cloudBackups);
        this.context = context;
        this.cloudBackups = cloudBackups;
    }

    // ===== create / inflate view =================================================================
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        View rowView = inflater.inflate(R.layout.activity_cloud_backup_backups_list_row, null);

        // variables
        TextView name = rowView.findViewById(R.id.cloud_backup_backups_list_row_name);
        CloudBackupModel cbModel = cloudBackups.get(position);

        // name
        name.setText(cbModel.getName());
        // format name
        DateFormat dF = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        // The name is first set raw and then replaced if parsing succeeds. For example, a 14-digit
        // name in the yyyyMMddHHmmss pattern becomes DateTimeFormatHelper's long date-time text
        // built from its epoch milliseconds.
        Date date;
        try {
            date = dF.parse(cbModel.getName());
            name.setText(DateTimeFormatHelper.getDateTimeLong(date.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            // If the name does not start with a parseable timestamp, the raw name is kept.
            name.setText(cbModel.getName());
        }

        return rowView;
    }
}
