/*
 * Translates the analysis module's query objects into OpenSearch search requests and converts the
 * responses back into documents and histogram buckets. Each public query method builds a request
 * with a toSearchRequest overload, sends it through the shared client and maps hits or the single
 * aggregation named AGGR_NAME into results. Every request is first scoped by baseSearchRequest to
 * the indices covering the condition's time span and filtered by toConditionQuery on the timestamp
 * field. Timestamps are stored scaled by timestampScale, so outgoing bounds and intervals are
 * multiplied by it and histogram keys are divided by it.
 */
package com.veldevel.ocp.analyze.internal.basic.es;

import com.veldevel.ocp.analyze.service.basic.Aggregator;
import com.veldevel.ocp.analyze.service.basic.BasicBucket;
import com.veldevel.ocp.analyze.service.basic.BasicQuerier;
import com.veldevel.ocp.analyze.service.basic.BasicQuery;
import com.veldevel.ocp.analyze.service.basic.BasicResult;
import com.veldevel.ocp.analyze.service.basic.Document;
import com.veldevel.ocp.analyze.service.basic.HistogramResult;
import com.veldevel.ocp.analyze.service.basic.RangeHistogramQuery;
import com.veldevel.ocp.analyze.service.basic.TimeHistogramQuery;

import jakarta.json.JsonNumber;
import jakarta.json.JsonString;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.opensearch.client.json.JsonData;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.SortOrder;
import org.opensearch.client.opensearch._types.aggregations.Aggregate;
import org.opensearch.client.opensearch._types.aggregations.Aggregation;
import org.opensearch.client.opensearch._types.aggregations.AggregationRange;
import org.opensearch.client.opensearch._types.aggregations.HistogramBucket;
import org.opensearch.client.opensearch._types.aggregations.MultiBucketBase;
import org.opensearch.client.opensearch._types.aggregations.RangeBucket;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;
import org.opensearch.client.opensearch.core.search.HitsMetadata;

public class ESBasicQuerier implements BasicQuerier {
	/**
	 * Name under which each histogram request registers its top-level aggregation and under which
	 * the response is looked up.
	 */
	private static final String AGGR_NAME = "aggr";

	private OpenSearchClient esClient;
	private IndexManager indexManager;
	private String timestampField;
	/**
	 * Multiplier from epoch milliseconds to the unit stored in timestampField; 1 means the field
	 * holds milliseconds.
	 */
	private long timestampScale = 1;
	/**
	 * Fields requested as doc values when fetch fields allow them; null requests none.
	 */
	private String[] docValueFields;
	/**
	 * When non-empty, requests are restricted to these shard numbers via the preference parameter.
	 */
	private long[] shardIds;

	private ESBasicQuerier() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private OpenSearchClient esClient;
		private IndexManager indexManager;
		private String timestampField;
		private long timestampScale = 1;
		private String[] docValueFields;
		private long[] shardIds;

		private Builder() {
		}

		public Builder esClient(OpenSearchClient esClient) {
			this.esClient = esClient;
			return this;
		}

		public Builder indexManager(IndexManager indexManager) {
			this.indexManager = indexManager;
			return this;
		}

		public Builder timestampField(String timestampField) {
			this.timestampField = timestampField;
			return this;
		}

		public Builder timestampScale(long timestampScale) {
			this.timestampScale = timestampScale;
			return this;
		}

		public Builder docValueFields(String... fieldNames) {
			this.docValueFields = fieldNames;
			return this;
		}

		public Builder shardIds(long... shardIds) {
			this.shardIds = shardIds;
			return this;
		}

		/**
		 * Copies the builder's arrays by reference, so later changes to an array passed to
		 * docValueFields or shardIds are seen by the built querier.
		 */
		public ESBasicQuerier build() {
			ESBasicQuerier ret = new ESBasicQuerier();
			ret.indexManager = indexManager;
			ret.timestampField = timestampField;
			ret.timestampScale = timestampScale;
			ret.esClient = esClient;
			ret.docValueFields = docValueFields;
			ret.shardIds = shardIds;
			return ret;
		}

	}

	@Override
	public BasicResult query(BasicQuery query) throws IOException {
		SearchResponse<Map> response = esClient.search(toSearchRequest(query), Map.class);
		return toSearchResult(response.hits());
	}

	@Override
	public HistogramResult<BasicBucket> histogramByInterval(TimeHistogramQuery query) throws IOException {
		SearchResponse<Map> response = esClient.search(toSearchRequest(query), Map.class);
		return toHistogramResult(response.aggregations().get(AGGR_NAME), timestampScale);
	}

	@Override
	public HistogramResult<BasicBucket> histogramByRange(RangeHistogramQuery query) throws IOException {
		SearchResponse<Map> response = esClient.search(toSearchRequest(query), Map.class);
		return toHistogramResult(response.aggregations().get(AGGR_NAME), timestampScale);
	}

	/**
	 * Falls back to the number of returned hits when the response carries no total.
	 */
	static BasicResult toSearchResult(HitsMetadata<Map> hits) {
		long total = hits.total() == null ? hits.hits().size() : hits.total().value();
		List<Document> docs = hits.hits()
			.stream()
			.map(ESBasicQuerier::hitToDocument)
			.collect(Collectors.toList());
		return new BasicResult(docs, total);
	}

	/**
	 * Histogram keys arrive in stored units and are divided back, e.g. key 1700000000000000 with
	 * scale 1000 becomes "1700000000000"; range buckets use their lower bound, and the open-ended
	 * first range becomes "0". The total is the sum of bucket doc counts.
	 */
	static HistogramResult<BasicBucket> toHistogramResult(Aggregate aggregation, long timestampScale) {
		if (aggregation == null) {
			return new HistogramResult<>(Collections.emptyList(), 0L);
		}
		List<BasicBucket> buckets = new ArrayList<>();
		if (aggregation.isHistogram()) {
			for (HistogramBucket bucket : aggregation.histogram().buckets().array()) {
				buckets.add(toBucket(bucket, Long.toString(((long) bucket.key()) / timestampScale)));
			}
		} else if (aggregation.isRange()) {
			for (RangeBucket bucket : aggregation.range().buckets().array()) {
				long from = bucket.from() == null ? 0L : bucket.from().longValue();
				buckets.add(toBucket(bucket, Long.toString(from)));
			}
		} else {
			throw new IllegalStateException("got unknown es aggregation type " + aggregation._kind());
		}
		long total = buckets.stream().mapToLong(BasicBucket::getCount).sum();
		return new HistogramResult<>(buckets, total);
	}

	private static BasicBucket toBucket(MultiBucketBase esBucket, String key) {
		BasicBucket bucket = new BasicBucket(key, esBucket.docCount());
		addAggregationsToBucket(esBucket.aggregations(), bucket);
		return bucket;
	}

	/**
	 * Keys have the form "SUM:price" as written by toSubAggregations; splitting at the first colon
	 * keeps colons inside field names. Keys without a colon are skipped, and an unknown prefix
	 * makes Aggregator.valueOf throw IllegalArgumentException.
	 */
	static void addAggregationsToBucket(Map<String, Aggregate> aggregations, BasicBucket bucket) {
		aggregations.forEach((key, value) -> {
			String[] funcField = key.split(":", 2);
			if (funcField.length != 2) {
				return;
			}
			Aggregator aggregator = Aggregator.valueOf(funcField[0]);
			String field = funcField[1];
			switch (aggregator) {
				case COUNT:
					bucket.setAggregationResult(field, aggregator, value.valueCount().value());
					break;
				case SUM:
					bucket.setAggregationResult(field, aggregator, value.sum().value());
					break;
				case AVG:
					bucket.setAggregationResult(field, aggregator, value.avg().value());
					break;
				case MIN:
					bucket.setAggregationResult(field, aggregator, value.min().value());
					break;
				case MAX:
					bucket.setAggregationResult(field, aggregator, value.max().value());
					break;
			}
		});
	}

	/**
	 * A TreeMap keeps fields sorted by name; entries from the fields section are added after the
	 * source, so a doc value field replaces a source entry with the same name.
	 */
	static Document hitToDocument(Hit<Map> hit) {
		Map<String, List<Object>> docMap = new TreeMap<>();
		if (hit.source() != null) {
			hit.source().forEach((key, value) -> {
				putValue(docMap, String.valueOf(key), value);
			});
		}
		hit.fields().forEach((key, value) -> {
			putValue(docMap, key, value.to(Object.class));
		});
		return new Document(docMap);
	}

	/**
	 * Every value becomes a list, with a scalar wrapped as a single-element list, so callers read
	 * multi-valued and single-valued fields alike.
	 */
	private static void putValue(Map<String, List<Object>> document, String key, Object value) {
		if (value instanceof List) {
			List<?> values = (List<?>) value;
			document.put(key, values.stream()
				.map(ESBasicQuerier::toJavaValue)
				.collect(Collectors.toList()));
		} else {
			document.put(key, Collections.singletonList(toJavaValue(value)));
		}
	}

	/**
	 * Unwraps Jakarta JSON numbers and strings into plain Java values; anything else is returned
	 * unchanged.
	 */
	private static Object toJavaValue(Object value) {
		if (value instanceof JsonNumber) {
			return ((JsonNumber) value).numberValue();
		}
		if (value instanceof JsonString) {
			return ((JsonString) value).getString();
		}
		return value;
	}

	/**
	 * A null sub-condition yields null, which toConditionQuery treats as no extra filter.
	 */
	static Query subConditionToQuery(BasicQuery.SubCondition subCondition) {
		if (subCondition == null) {
			return null;
		}
		if (subCondition instanceof BasicQuery.FieldCond) {
			return toFieldQuery((BasicQuery.FieldCond) subCondition);
		}
		if (subCondition instanceof BasicQuery.BoolCond) {
			return toBoolQuery((BasicQuery.BoolCond) subCondition);
		}
		throw new IllegalArgumentException("invalid SubCondition type");
	}

	/**
	 * Range operators pass the value through JsonData unchanged, while EQ and IN convert it with
	 * fieldValue.
	 */
	static Query toFieldQuery(BasicQuery.FieldCond field) {
		switch (field.getOp()) {
			case EQ:
				return termQuery(field.getName(), field.getValue());
			case GTE:
				return Query.of(query -> query.range(r -> r.field(field.getName()).gte(JsonData.of(field.getValue()))));
			case GT:
				return Query.of(query -> query.range(r -> r.field(field.getName()).gt(JsonData.of(field.getValue()))));
			case LTE:
				return Query.of(query -> query.range(r -> r.field(field.getName()).lte(JsonData.of(field.getValue()))));
			case LT:
				return Query.of(query -> query.range(r -> r.field(field.getName()).lt(JsonData.of(field.getValue()))));
			// Half-open range: [10, 20] matches 10 up to but not including 20; the list needs at
			// least two elements.
			case BETWEEN:
				if (!(field.getValue() instanceof List)) {
					throw new IllegalArgumentException("invalid between value. not a list");
				}
				List<?> pair = (List<?>) field.getValue();
				return Query.of(query -> query.range(r -> r
					.field(field.getName())
					.gte(JsonData.of(pair.get(0)))
					.lt(JsonData.of(pair.get(1)))));
			case IN:
				if (!(field.getValue() instanceof List)) {
					throw new IllegalArgumentException("invalid in value. not a list");
				}
				List<?> values = (List<?>) field.getValue();
				// A single value becomes a term query, e.g. [5] gives term 5, while two or more
				// values use a terms query.
				if (values.size() > 1) {
					List<FieldValue> fieldValues = values.stream().map(ESBasicQuerier::fieldValue).collect(Collectors.toList());
					return Query.of(query -> query.terms(terms -> terms.field(field.getName()).terms(field1 -> field1
						.value(fieldValues))));
				} else if (values.size() == 1) {
					return termQuery(field.getName(), values.get(0));
				} else {
					throw new IllegalArgumentException("invalid in value. empty list");
				}
			// PREFIX and MATCH stringify the value with Objects.toString.
			case PREFIX:
				return Query.of(query -> query.prefix(r -> r.field(field.getName()).value(Objects.toString(field.getValue()))));
			case MATCH:
				return Query.of(query -> query.matchPhrase(r -> r.field(field.getName()).query(Objects.toString(field.getValue()))));
			default:
				throw new IllegalArgumentException("invalid Field OP");
		}
	}

	private static Query termQuery(String field, Object value) {
		return Query.of(query -> query.term(r -> r.field(field).value(fieldValue(value))));
	}

	/**
	 * Integral boxed types become long and other Numbers become double, so a BigDecimal loses
	 * precision; anything else is sent as its string form.
	 */
	private static FieldValue fieldValue(Object value) {
		if (value instanceof Boolean) {
			return FieldValue.of(((Boolean) value).booleanValue());
		}
		if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
			return FieldValue.of(((Number) value).longValue());
		}
		if (value instanceof Number) {
			return FieldValue.of(((Number) value).doubleValue());
		}
		return FieldValue.of(Objects.toString(value));
	}

	/**
	 * A single sub-condition is returned directly, or wrapped in must_not for NOT, without
	 * building an extra bool level.
	 */
	static Query toBoolQuery(BasicQuery.BoolCond bool) {
		if (bool.subConditions().size() == 1) {
			Query query = subConditionToQuery(bool.subConditions().get(0));
			if (bool.getType() != BasicQuery.Bool.NOT) {
				return query;
			} else {
				return Query.of(q -> q.bool(b -> b.mustNot(query)));
			}
		}
		List<Query> queries = bool.subConditions()
			.stream()
			.map(ESBasicQuerier::subConditionToQuery)
			.collect(Collectors.toList());
		BoolQuery.Builder builder = new BoolQuery.Builder();
		switch (bool.getType()) {
			// Filter context requires every sub-query to match without scoring.
			case AND:
				builder.filter(queries);
				break;
			case OR:
				builder.should(queries).minimumShouldMatch("1");
				break;
			// NOT over several conditions excludes documents matching any of them, because the
			// must_not wraps an OR of the sub-queries.
			case NOT:
				Query inner = Query.of(q -> q.bool(b -> b.should(queries).minimumShouldMatch("1")));
				builder.mustNot(inner);
				break;
			default:
				throw new IllegalArgumentException("invalid Bool type");
		}
		return builder.build().toQuery();
	}

	SearchRequest toSearchRequest(BasicQuery query) {
		SearchRequest.Builder builder = baseSearchRequest(query.getCondition());
		builder.query(toConditionQuery(query.getCondition()));
		// One order applies to every sortBy field; anything other than ASC sorts descending.
		SortOrder sortOrder = query.getSorterOrder() == BasicQuery.SorterOrder.ASC ? SortOrder.Asc : SortOrder.Desc;
		for (String sortBy : query.getSortBy()) {
			builder.sort(sort -> sort.field(field -> field.field(sortBy).order(sortOrder)));
		}
		// Search-after values must line up with the sort fields in count and order.
		if (query.getAfter() != null) {
			builder.searchAfter(Arrays.stream(query.getAfter())
				.map(ESBasicQuerier::fieldValue)
				.collect(Collectors.toList()));
		}
		// Skip and limit are sent only when positive, otherwise the server defaults apply.
		if (query.getSkip() > 0) {
			builder.from(query.getSkip());
		}
		if (query.getLimit() > 0) {
			builder.size(query.getLimit());
		}
		if (query.getDistinctField() != null) {
			builder.collapse(collapse -> collapse.field(query.getDistinctField()));
		}
		// With fetch fields set, only doc value fields also listed there are requested; with none
		// set, all configured doc value fields are requested.
		if (docValueFields != null) {
			List<String> fetchFields = query.getFetchFields() == null ? null : Arrays.asList(query.getFetchFields());
			for (String field : docValueFields) {
				if (fetchFields == null || fetchFields.contains(field)) {
					builder.docvalueFields(docValue -> docValue.field(field));
				}
			}
		}
		// Source filtering returns only the fetch fields; without them the full source is
		// returned.
		if (query.getFetchFields() != null) {
			builder.source(source -> source.filter(filter -> filter.includes(Arrays.asList(query.getFetchFields()))));
		}
		return builder.build();
	}

	/**
	 * Interval is scaled to stored units, e.g. 60000 ms with scale 1000 becomes 60000000.
	 */
	SearchRequest toSearchRequest(TimeHistogramQuery query) {
		Map<String, Aggregation> subAggregations = toSubAggregations(query.getAggregations());
		Aggregation histogram = new Aggregation.Builder()
			.histogram(builder -> builder.field(timestampField).interval(((double) query.getTimestampInterval())
				* timestampScale))
			.aggregations(subAggregations)
			.build();
		return baseSearchRequest(query.getCondition())
			.query(toConditionQuery(query.getCondition()))
			.aggregations(AGGR_NAME, histogram)
			.size(0)
			.build();
	}

	/**
	 * N delimiters yield N+1 ranges, e.g. [10, 20] gives below 10, 10 up to 20, and 20 or more.
	 */
	SearchRequest toSearchRequest(RangeHistogramQuery query) {
		if (query.getDelimiters().isEmpty()) {
			throw new IllegalArgumentException("delimiters is empty");
		}
		List<Long> delimiters = query.getDelimiters();
		List<AggregationRange> ranges = new ArrayList<>(delimiters.size() + 1);
		ranges.add(AggregationRange.of(range -> range.to(JsonData.of(delimiters.get(0)))));
		for (int i = 1; i < delimiters.size(); i++) {
			long from = delimiters.get(i - 1);
			long to = delimiters.get(i);
			ranges.add(AggregationRange.of(range -> range.from(JsonData.of(from)).to(JsonData.of(to))));
		}
		ranges.add(AggregationRange.of(range -> range.from(JsonData.of(delimiters.get(delimiters.size() - 1)))));
		Aggregation rangeAggregation = new Aggregation.Builder()
			.range(builder -> builder.field(query.getGroupByField()).ranges(ranges))
			.aggregations(toSubAggregations(query.getAggregations()))
			.build();
		return baseSearchRequest(query.getCondition())
			.query(toConditionQuery(query.getCondition()))
			.aggregations(AGGR_NAME, rangeAggregation)
			.size(0)
			.build();
	}

	/**
	 * Null conditions and those with an empty field or no aggregators are skipped; a LinkedHashMap
	 * keeps the order in which aggregations were requested.
	 */
	static Map<String, Aggregation> toSubAggregations(List<com.veldevel.ocp.analyze.service.common.Aggregation> aggregationConditions) {
		Map<String, Aggregation> result = new LinkedHashMap<>();
		for (com.veldevel.ocp.analyze.service.common.Aggregation condition : aggregationConditions) {
			if (condition == null || condition.getAggregationField().isEmpty() || condition.getAggregators().isEmpty()) {
				continue;
			}
			String field = condition.getAggregationField();
			for (Aggregator aggregator : condition.getAggregators()) {
				String key = aggregator.name() + ":" + field;
				switch (aggregator) {
					case COUNT:
						result.put(key, Aggregation.of(aggregation -> aggregation.valueCount(v -> v.field(field))));
						break;
					case SUM:
						result.put(key, Aggregation.of(aggregation -> aggregation.sum(v -> v.field(field))));
						break;
					case AVG:
						result.put(key, Aggregation.of(aggregation -> aggregation.avg(v -> v.field(field))));
						break;
					case MIN:
						result.put(key, Aggregation.of(aggregation -> aggregation.min(v -> v.field(field))));
						break;
					case MAX:
						result.put(key, Aggregation.of(aggregation -> aggregation.max(v -> v.field(field))));
						break;
					default:
						throw new IllegalArgumentException("invalid aggregator type");
				}
			}
		}
		return result;
	}

	/**
	 * Missing or closed indices are tolerated, so a time span with no index returns an empty
	 * result instead of an error.
	 */
	private SearchRequest.Builder baseSearchRequest(BasicQuery.Condition condition) {
		SearchRequest.Builder builder = new SearchRequest.Builder()
			.index(Arrays.asList(indexManager.indexNames(condition.getStartTime(), condition.getEndTime())))
			.ignoreUnavailable(true)
			.allowNoIndices(true);
		if (shardIds != null && shardIds.length != 0) {
			// For shard ids 0 and 2 the preference is "_shards:0,2".
			builder.preference("_shards:" + Arrays.stream(shardIds)
				.mapToObj(Long::toString)
				.collect(Collectors.joining(",")));
		}
		return builder;
	}

	/**
	 * Start is inclusive and end exclusive; any sub-condition is added as a second filter that
	 * must also match.
	 */
	private Query toConditionQuery(BasicQuery.Condition condition) {
		BoolQuery.Builder builder = new BoolQuery.Builder().filter(query -> query
			.range(r -> r.field(timestampField)
				.gte(JsonData.of(toTimestamp(condition.getStartTime(), timestampScale)))
				.lt(JsonData.of(toTimestamp(condition.getEndTime(), timestampScale)))));
		Query query = subConditionToQuery(condition.getSubCondition());
		if (query != null) {
			builder.filter(query);
		}
		return builder.build().toQuery();
	}

	// epoch milliseconds multiplied by scale
	static long toTimestamp(Instant instant, long scale) {
		// Works in nanoseconds and divides by nanoseconds per stored unit: scale 1000 divides by
		// 1000, yielding microseconds. A scale that does not divide 1000000 evenly truncates the
		// divisor, and one above 1000000 makes it zero, which throws ArithmeticException.
		long nano = instant.getEpochSecond() * TimeUnit.SECONDS.toNanos(1) + instant.getNano();
		return nano / (TimeUnit.MILLISECONDS.toNanos(1) / scale);
	}

}
