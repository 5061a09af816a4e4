/*
 * Every 60 seconds, starting at once, asks the allocator which shards this node owns and runs one
 * summary task per shard on a thread pool. Tasks are cached per shard id, so a shard keeps the
 * same task object across runs until it leaves the allocation. The scheduler thread only submits
 * work and does not wait for it.
 */
package com.veldevel.ocp.analyze.internal.job;

import com.veldevel.ocp.analyze.internal.trace.TraceSummaryTask;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Slf4j
public class AsyncTraceSummaryJob {

    private final Supplier<List<Long>> jobAllocator;
    private final Function<Long, TraceSummaryTask> traceSummaryTaskFactory;
    private final ThreadPoolTaskScheduler traceSummaryScheduler;
    private final ThreadPoolTaskExecutor traceSummaryExecutor;
    /**
     * After each pruning step it holds only the shards allocated in the latest run.
     */
    private final Map<Long, TraceSummaryTask> shardIdToTaskMap = new ConcurrentHashMap<>();

    public AsyncTraceSummaryJob(ThreadPoolTaskScheduler taskScheduler, ThreadPoolTaskExecutor taskExecutor,
        Function<Long, TraceSummaryTask> traceSummaryTaskFactory, Supplier<List<Long>> jobAllocator) {
        this.traceSummaryScheduler = taskScheduler;
        this.traceSummaryExecutor = taskExecutor;
        this.traceSummaryTaskFactory = traceSummaryTaskFactory;
        this.jobAllocator = jobAllocator;
    }

    public void start() {
        traceSummaryScheduler.scheduleAtFixedRate(this::runSummaryTask, Instant.now(), Duration.ofSeconds(60));
    }

    // 当定时任务被执行时候，就会向执行器中添加每个shard的汇总任务
    private void runSummaryTask() {
        List<Long> shardIds = jobAllocator.get();
        log.info("start runSummaryTask shardIds: {}", shardIds);
        // 拿到shardId后，将不保留的映射删除
        for (Long shardId : shardIdToTaskMap.keySet()) {
            if (!shardIds.contains(shardId)) {
                shardIdToTaskMap.remove(shardId);
            }
        }
        if (CollectionUtils.isEmpty(shardIds)) {
            log.warn("shardIds is empty no summary task to run");
            return;
        }
        // One timestamp is shared by every shard in this run.
        Instant now = Instant.now();
        for (Long shardId : shardIds) {
            // 根据对象工厂的方式创建任务
            TraceSummaryTask traceSummaryTask =
                    shardIdToTaskMap.computeIfAbsent(shardId, traceSummaryTaskFactory);
            log.info("runSummaryTask shardId: {}, time: {}", shardId, now);
            // 添加到执行器，异步执行
            traceSummaryExecutor.submit(() -> {
                try {
                    traceSummaryTask.run(now);
                } catch (RuntimeException e) {
                    // Logged here because the Future returned by submit is discarded.
                    log.error("runSummaryTask failed, shardId: {}, time: {}", shardId, now, e);
                }
            });
        }
    }

}
