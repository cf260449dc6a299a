package work;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;

/** A request to run a worker once: androidx.work.OneTimeWorkRequest. */
public final class SingleWorkRequest {
    private final OneTimeWorkRequest request;

    private SingleWorkRequest(OneTimeWorkRequest request) {
        this.request = request;
    }

    OneTimeWorkRequest getRequest() {
        return request;
    }

    public static final class Builder {
        private final OneTimeWorkRequest.Builder builder;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            builder = new OneTimeWorkRequest.Builder(workerClass);
        }

        public Builder setInputData(Data inputData) {
            builder.setInputData(inputData);
            return this;
        }

        public SingleWorkRequest build() {
            return new SingleWorkRequest(builder.build());
        }
    }
}
