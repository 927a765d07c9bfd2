package demo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/** Classes the agent tests transform; outside com.talrinor, which the agent ignores. */
public class Fixtures {
    public static final List<String> LOG = new ArrayList<String>();
}

@Retention(RetentionPolicy.RUNTIME)
@interface Traced {
}

@Retention(RetentionPolicy.RUNTIME)
@interface Timed {
}

interface Api {
    void call();
}

class OrderService {
    String place(String order) {
        return order;
    }
}

class ApiImpl implements Api {
    public void call() {
    }
}

@Traced
class Job {
    @Timed
    void run() {
    }

    void idle() {
    }
}

class Greeter {
    Greeter() {
    }

    String greet(String name) {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        return "hi " + name;
    }
}
