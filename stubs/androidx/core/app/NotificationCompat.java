// Stand-in for the outside library androidx.core (NotificationCompat), written from the project's callers, not the
// library's code. It hands everything on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static class Action {
        final Notification.Action action;

        Action(Notification.Action action) {
            this.action = action;
        }

        public static final class Builder {
            private final Notification.Action.Builder builder;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public Action a() {
                return new Action(builder.build());
            }
        }
    }

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // The platform constructor that takes a channel exists only from API 26, so this stub
            // fails on older devices; the library's builder works on every level it supports and
            // ignores the channel below 26.
            builder = new Notification.Builder(context, channelId);
        }

        /** Ongoing. */
        public Builder a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Title. */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Category. */
        public Builder a(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Small icon. */
        public Builder b(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Priority. */
        public Builder a(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder a(Action action) {
            builder.addAction(action.action);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
